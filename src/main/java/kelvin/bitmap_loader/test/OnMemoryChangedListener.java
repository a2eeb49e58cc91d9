/*
 * Callback receiving an updated memory figure as an int.
 */
package kelvin.bitmap_loader.test;

public interface OnMemoryChangedListener {
    void onMemoryChanged(int memory);
}
