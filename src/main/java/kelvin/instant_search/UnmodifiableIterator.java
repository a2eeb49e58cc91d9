package kelvin.instant_search;

import java.util.Iterator;

/**
 * Walks another iterator and refuses remove(). Subclasses may override hasNext and next.
 */
abstract class UnmodifiableIterator<E> implements Iterator<E> {
    private final Iterator<E> source;

    UnmodifiableIterator(Iterator<E> source) {
        this.source = source;
    }

    public boolean hasNext() {
        return source.hasNext();
    }

    public E next() {
        return source.next();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
