/*
 * Rejection handler for the bounded pools that makes room by dropping a queued task and reports it
 * through a callback. With a LIFOLinkedBlockingDeque it drops the tail via pollLast, otherwise the
 * queue head. It then resubmits the rejected task and passes both tasks to DiscardCallback.
 * Nothing happens once the pool is shut down.
 */
package com.gallatia.imageloader.loader;

import com.gallatia.imageloader.loader.deque.LIFOLinkedBlockingDeque;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

class MyDiscardOldestPolicy implements RejectedExecutionHandler {
    private DiscardCallback discardCallback;
    public MyDiscardOldestPolicy(DiscardCallback callback) {
        this.discardCallback = callback;
    }
    public void rejectedExecution(Runnable r, ThreadPoolExecutor e) {
        if (!e.isShutdown()) {
            Runnable discarded;
            if(e.getQueue() instanceof LIFOLinkedBlockingDeque) {
                discarded = ((LIFOLinkedBlockingDeque<Runnable>) e.getQueue()).pollLast();
            } else {
                discarded = e.getQueue().poll();
            }
            e.execute(r);
            discardCallback.processDiscard(discarded, r);
        }
    }

    public static interface DiscardCallback {
        public void processDiscard(Runnable discarded, Runnable accepted);
    }
}
