package com.gallatia.imageloader.loader.deque;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * A blocking deque whose queue inserts go to the head, so takers get the newest element first.
 * The oldest element is the last one.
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

    @Override
    public boolean offer(E e, long timeout, TimeUnit unit) throws InterruptedException {
        return offerFirst(e, timeout, unit);
    }

    @Override
    public boolean add(E e) {
        addFirst(e);
        return true;
    }

    @Override
    public void put(E e) throws InterruptedException {
        putFirst(e);
    }
}
