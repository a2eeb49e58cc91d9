/*
 * Declares one method that reports a memory usage figure as a long.
 */
package kelvin.backup.bitmap_loader;

public interface MemoryTester {
    long testMemoryUsage();
}
