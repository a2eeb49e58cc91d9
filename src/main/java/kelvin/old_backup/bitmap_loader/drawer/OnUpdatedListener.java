/*
 * Update callbacks: one fired from background decoding threads, one on commit.
 */
package kelvin.old_backup.bitmap_loader.drawer;

public interface OnUpdatedListener {

    void onUpdatedInWT();

    void onUpdatedInCT();
}
