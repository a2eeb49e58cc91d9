/*
 * Callback for a growing result set's size and its final size.
 */
package kelvin.instant_search;

public interface SizeObserver {
    void onChanged(int size);

    void onEnd(int size);
}
