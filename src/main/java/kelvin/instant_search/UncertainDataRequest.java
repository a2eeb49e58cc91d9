/*
 * Callback that receives a datum and a flag marking it discarded.
 */
package kelvin.instant_search;

public interface UncertainDataRequest<D> {
    void onResult(D data, boolean isDiscard);
}
