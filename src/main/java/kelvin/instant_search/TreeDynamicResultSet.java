/*
 * Turns a range of chained leaves into a deduplicated list of their data that can be read while it
 * is still filling. With no leaf or a single leaf, the constructor fills the list and marks it
 * finished. Otherwise a background thread walks the leaves, appends each unseen datum under the
 * write lock, wakes readers waiting for that index and reports each new size to observers. When
 * the walk ends, the thread marks the set finished and sends onEnd.
 */
package kelvin.instant_search;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class TreeDynamicResultSet<D> implements DynamicResultSet<D> {

    /**
     * Data in first-seen order; readers take the read lock.
     */
    private final List<D> UNIQUE_DATA;
    private final ReentrantReadWriteLock LOCK;

    /**
     * Smallest index any reader waits on, or -1 before the first wait.
     */
    private int minWaitingIndex = -1;
    /**
     * Maps a waited index to the monitor its readers block on; because the map is sorted, firstKey
     * is the smallest index. It is null when the constructor fills the list.
     */
    private final TreeMap<Integer, Object> DATA_WAITINGS;
    private final Thread PROCESSOR;
    private final HashSet<SizeObserver> SIZE_OBSERVERS;

    private boolean finishProcessing;

    @Override
    public int getCurrSize() {
        LOCK.readLock().lock();
        final int size = UNIQUE_DATA.size();
        LOCK.readLock().unlock();
        return size;
    }

    @Override
    public int getTotalSize() {
        throw new UnsupportedOperationException();
    }

    @Override
    public D getDatum(final int index) throws InterruptedException, IndexOutOfBoundsException {
        LOCK.readLock().lock();
        if (index < UNIQUE_DATA.size()) {
            final D result = UNIQUE_DATA.get(index);
            LOCK.readLock().unlock();
            return result;
        } else if (finishProcessing) {
            LOCK.readLock().unlock();
            throw new IndexOutOfBoundsException();
        }

        Object waiter;
        synchronized (DATA_WAITINGS) {
            waiter = DATA_WAITINGS.get(index);
            if (waiter == null) {
                waiter = new Object();
                DATA_WAITINGS.put(index, waiter);
                minWaitingIndex = DATA_WAITINGS.firstKey();
            }
        }

        // The read lock is released while this thread holds the monitor. The processor needs the
        // write lock and then this monitor to notify, so its notify cannot come before this thread
        // waits.
        synchronized (waiter) {
            LOCK.readLock().unlock();
            waiter.wait();
        }

        LOCK.readLock().lock();
        if (index < UNIQUE_DATA.size()) {
            final D result = UNIQUE_DATA.get(index);
            LOCK.readLock().unlock();
            return result;
        } else if (finishProcessing) {
            LOCK.readLock().unlock();
            throw new IndexOutOfBoundsException();
        }
        LOCK.readLock().unlock();
        return getDatum(index);
    }

    @Override
    public void addSizeChangeListener(final SizeObserver observer) {
        Log.e("kelvin_t", "addSizeChangeListener");
        // A null observer set means the constructor already filled the list, so the final size
        // goes out at once and the observer is not kept.
        if (SIZE_OBSERVERS == null) {
            observer.onEnd(UNIQUE_DATA.size());
        } else {
            LOCK.readLock().lock();
            Log.e("kelvin_t", toString() + " finishProcessing: " + finishProcessing);
            // The check and the registration both run under the read lock, so onEnd, sent under
            // the write lock, cannot fall between them.
            if (finishProcessing) {
                observer.onEnd(UNIQUE_DATA.size());
            } else {
                synchronized (SIZE_OBSERVERS) {
                    SIZE_OBSERVERS.add(observer);
                }
            }
            LOCK.readLock().unlock();
        }
    }

    @Override
    public void removeSizeChangeListener(final SizeObserver observer) {
        if (SIZE_OBSERVERS != null) {
            LOCK.readLock().lock();
            synchronized (SIZE_OBSERVERS) {
                SIZE_OBSERVERS.remove(observer);
            }
            LOCK.readLock().unlock();
        }
    }

    public TreeDynamicResultSet(final LeafNode<D> node) {
        this(node, node);
    }

    public TreeDynamicResultSet(final LeafNode<D> mostLeft, final LeafNode<D> mostRight) {
        Log.e("kelvin_t", toString() + " onCreate");
        UNIQUE_DATA = new ArrayList<>();
        LOCK = new ReentrantReadWriteLock();
        // The lock is held until the constructor returns, so the processor's first append waits
        // for construction to finish.
        LOCK.writeLock().lock();
        if (mostLeft == null) {
            DATA_WAITINGS = null;
            PROCESSOR = null;
            SIZE_OBSERVERS = null;
            finishProcessing = true;
        } else if (mostLeft == mostRight) {
            DATA_WAITINGS = null;
            PROCESSOR = null;
            SIZE_OBSERVERS = null;
            // A single leaf's set has no duplicates, so it is copied without a seen-set.
            for (D data : mostLeft.REF_DATA) {
                UNIQUE_DATA.add(data);
            }
            finishProcessing = true;
        } else {
            DATA_WAITINGS = new TreeMap<>();
            SIZE_OBSERVERS = new HashSet<>();
            PROCESSOR = new Thread(new Runnable() {

                private HashSet<D> unique = new HashSet<>();

                @Override
                public void run() {
                    Log.e("kelvin_t", TreeDynamicResultSet.this.toString() + " start thread");
                    // The walk runs until it passes mostRight, so both ends are read; for example,
                    // leaves A, B and C with mostRight C are all visited.
                    for (LeafNode node = mostLeft; node != mostRight.next; node = node.next) {
                        for (Object data : node.REF_DATA) {
                            // Only first sightings are appended: leaf A with {x} and then leaf B
                            // with {x, y} give x at index 0 and y at index 1.
                            if (unique.add((D) data)) {
                                LOCK.writeLock().lock();
                                UNIQUE_DATA.add((D) data);
                                final int size = UNIQUE_DATA.size();
                                // The new element has index size - 1. If that is the smallest
                                // waited index, its readers are woken, its entry is removed and
                                // minWaitingIndex moves to the next waited index.
                                if (size - 1 == minWaitingIndex && DATA_WAITINGS.size() > 0) {
                                    final Iterator<Map.Entry<Integer, Object>> iterator = DATA_WAITINGS.entrySet().iterator();
                                  if (iterator.hasNext()) {
                                      final Map.Entry<Integer, Object> mapEntry = iterator.next();
                                      if (mapEntry.getKey() == minWaitingIndex) {
                                          final Object waiter = mapEntry.getValue();
                                          synchronized (waiter) {
                                              waiter.notifyAll();
                                          }
                                          iterator.remove();
                                        if (iterator.hasNext()) {
                                            minWaitingIndex = iterator.next().getKey();
                                        }
                                    }
                                  }
                                }
                                if (SIZE_OBSERVERS.size() > 0) {
                                    // Observers are called over a copy, so a callback can add or
                                    // remove observers without breaking the loop.
                                    for (SizeObserver observer : new ArrayList<>(SIZE_OBSERVERS)) {
                                        observer.onChanged(size);
                                    }
                                }
                                LOCK.writeLock().unlock();
                            }
                        }
                    }
                    // Waiters are woken after the flag is set, so when they check again they get a
                    // result or an exception instead of waiting again.
                    LOCK.writeLock().lock();
                    Log.e("kelvin_t", TreeDynamicResultSet.this.toString() + " true");
                    finishProcessing = true;
                    if (DATA_WAITINGS.size() > 0) {
                        for (Object waiter : DATA_WAITINGS.values()) {
                            synchronized (waiter) {
                                waiter.notifyAll();
                            }
                        }
                    }
                    if (SIZE_OBSERVERS.size() > 0) {
                        for (SizeObserver observer : new ArrayList<>(SIZE_OBSERVERS)) {
                            observer.onEnd(UNIQUE_DATA.size());
                        }
                    }
                    LOCK.writeLock().unlock();
                    // These are cleared after unlocking; once finishProcessing is set, no reader
                    // or observer registers any more.
                    DATA_WAITINGS.clear();
                    SIZE_OBSERVERS.clear();
                    unique = null;
                }
            });
            PROCESSOR.start();
        }
        LOCK.writeLock().unlock();
    }
}
