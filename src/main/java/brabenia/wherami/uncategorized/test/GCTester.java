/*
 * Logs once a second which registered objects are still alive. start() creates a weak-keyed set
 * and schedules a timer task, with no initial delay and a 1000 ms period, that requests garbage
 * collection and logs the set's size and each entry's toString. add() registers objects in that
 * set. Both sides hold the same lock because the timer thread iterates the set while add() may
 * change it.
 */
package brabenia.wherami.uncategorized.test;

import android.util.Log;

import java.util.Collections;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class GCTester {

    private static Timer timer = new Timer();
    private static Set<Object> trackedObjects;

    private static ReentrantLock lock = new ReentrantLock();

    public static void start() {
        // Weak keys let added objects be collected; start() must run before add(), as
        // trackedObjects is null until then.
        trackedObjects = Collections.newSetFromMap(new WeakHashMap<Object, Boolean>());
        timer.schedule(new TimerTask()
        {
            @Override
            public void run() {
                lock.lock();
                try {
                    // Collection is requested before counting so that entries whose objects are
                    // already unreachable can drop out of the weak set first.
                    System.gc();
                    StringBuilder buf = new StringBuilder();
                    for (Object o : trackedObjects) {
                        buf.append(o.toString() + " ");
                    }
                    Log.e("gg", trackedObjects.size() + " " + buf.toString());
                } finally {
                    lock.unlock();
                }
            }
        }, 0, 1000);
    }

    public static void add(Object o) {
        lock.lock();
        try {
            trackedObjects.add(o);
        } finally {
            lock.unlock();
        }
    }

}
