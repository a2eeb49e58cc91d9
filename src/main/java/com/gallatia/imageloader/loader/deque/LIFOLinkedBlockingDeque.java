package com.gallatia.imageloader.loader.deque;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * A blocking deque whose offers (a thread pool's inserts) go to the head, so takers get the newest
 * element first. The oldest element is the last one.
 */
public class LIFOLinkedBlockingDeque<E> extends LinkedBlockingDeque<E> {

    public LIFOLinkedBlockingDeque() {
        super();
    }

    public LIFOLinkedBlockingDeque(int capacity) {
        super(capacity);
    }

    @Override
    public boolean offer(E e) {
        return offerFirst(e);
    }
}
