package kelvin.bitmap_loader.drawer;

/**
 * Redraw callback. Call the method matching the calling thread.
 */
public interface OnUpdatedListener {

    /**
     * Only used in work thread.
     */
    public void onUpdatedInWT();

    /**
     * Only used in control thread.
     */
    public void onUpdatedInCT();
}
