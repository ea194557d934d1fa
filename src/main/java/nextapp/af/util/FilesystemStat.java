/*
 * Reads block size, block count and free blocks from StatFs once, at construction, and keeps
 * capacity, available and used byte totals as final fields.
 */
package nextapp.af.util;

import android.os.StatFs;

import java.io.IOException;

/**
 * Filesystem statistics.
 *
 */
public class FilesystemStat {

    public final long available;
    public final int blockCount;
    public final int blockSize;
    public final long capacity;
    public final long used;
    
    public FilesystemStat(String path) throws IOException {
        StatFs stat;
        try {
            stat = new StatFs(path);
        } catch (RuntimeException e) {
            throw new IOException("Cannot stat filesystem: " + path);
        }

        blockSize = stat.getBlockSize();
        blockCount = stat.getBlockCount();
        // Casting to long before multiplying avoids int overflow: 1,000,000 blocks of 4096 bytes
        // gives 4,096,000,000, above Integer.MAX_VALUE.
        capacity = Math.max(0L, (long) blockCount * (long) blockSize);
        available = Math.max(0L, (long) stat.getAvailableBlocks() * (long) blockSize);
        used = Math.max(0L, capacity - available);
    }
}
