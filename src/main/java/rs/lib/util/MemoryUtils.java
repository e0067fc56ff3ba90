/*
 * Estimates, in megabytes, how much more the heap can take.
 */
package rs.lib.util;

public class MemoryUtils {
    /**
     * Megabytes the heap can still grow by.
     */
    public static double getAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();
        // Room not yet allocated (max minus total) plus free space inside the allocated heap;
        // 1048576 bytes make a megabyte.
        return (runtime.maxMemory() - runtime.totalMemory() + runtime.freeMemory()) / 1048576.0;
    }
}
