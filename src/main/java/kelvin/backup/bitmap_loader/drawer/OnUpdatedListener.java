/*
 * Callbacks a drawer fires after its transform or its bitmap changes.
 */
package kelvin.backup.bitmap_loader.drawer;

public interface OnUpdatedListener {

    void onUpdatedInCT();

    void onUpdatedInWT();
}
