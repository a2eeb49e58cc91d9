/*
 * Callback that receives an int memory value when memory changes.
 */
package kelvin.backup.bitmap_loader.test;

public interface OnMemoryChangedListener {

    void onMemoryChanged(int memory);

}
