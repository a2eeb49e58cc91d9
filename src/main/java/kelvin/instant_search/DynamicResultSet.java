/*
 * Result list that can grow, with current versus total size, lookup by position that may wait, and
 * size-change observers.
 */
package kelvin.instant_search;

public interface DynamicResultSet<D> {
    int getCurrSize();

    int getTotalSize();

    D getDatum(int pos) throws InterruptedException, IndexOutOfBoundsException;

    void addSizeChangeListener(SizeObserver observer);

    void removeSizeChangeListener(SizeObserver observer);
}
