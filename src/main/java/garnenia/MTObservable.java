/*
 * An observable that runs every change to the observer set, and every notification, on its own
 * HandlerThread, so the HashSet is touched only from that thread and needs no lock. Each call
 * returns at once and takes effect later, in posting order.
 */
package garnenia;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashSet;

public class MTObservable {
    private final HashSet<MTObserver> mObserverSet = new HashSet<>();

    private HandlerThread mWorkThread = new HandlerThread("worker");
    private Handler mWorkThreadHandler;

    public MTObservable() {
        mWorkThread.start();
        mWorkThreadHandler = new Handler(mWorkThread.getLooper());
    }

    public void addObserver(final MTObserver observer) {
        mWorkThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mObserverSet.add(observer);
            }
        });
    }

    public void removeObserver(final MTObserver observer) {
        mWorkThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                mObserverSet.remove(observer);
            }
        });
    }

    public void update(final Object... data) {
        mWorkThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                for (MTObserver observer : mObserverSet) {
                    // Because messages run in posting order, the sequence add, update, remove
                    // delivers the update to that observer exactly once.
                    observer.onUpdateInWT(MTObservable.this, data);
                }
            }
        });
    }
}
