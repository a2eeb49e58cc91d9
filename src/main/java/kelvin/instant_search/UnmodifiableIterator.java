/*
 * hasNext and next pass straight through, so order, exhaustion and errors are those of the wrapped
 * iterator.
 */
package kelvin.instant_search;

import java.util.Iterator;

/**
 * An iterator over another one that can't remove elements.
 */
public class UnmodifiableIterator<E> implements Iterator<E> {
    private final Iterator<? extends E> iterator;

    public UnmodifiableIterator(Iterator<? extends E> iterator) {
        this.iterator = iterator;
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public E next() {
        return iterator.next();
    }

    /**
     * Throws on every call, whether or not next has run.
     */
    public void remove() {
        throw new UnsupportedOperationException();
    }
}
