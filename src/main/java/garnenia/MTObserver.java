package garnenia;

/**
 * Implementations should return quickly. A slow callback delays every later add, remove and
 * update.
 */
public interface MTObserver {
    // called on the observable's worker thread
    void onUpdateInWT(MTObservable observable, Object... data);
}
