/*
 * Declares one method that reports memory in use, in bytes.
 */
package kelvin.bitmap_loader;

public interface MemoryTester {

    /**
     * @return bytes.
     */
    public long testMemoryUsage();
}
