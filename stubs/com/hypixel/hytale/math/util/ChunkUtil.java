// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.math.util;

/** Chunks are 32 blocks wide (and their sections 32 high). */
public final class ChunkUtil {
    private ChunkUtil() {}

    /** The chunk coordinate of a block coordinate; floors for negative values. */
    public static int chunkCoordinate(int v) { return v >> 5; }

    public static long indexChunk(int cx, int cz) { return ((long) cx << 32) | (cz & 0xFFFFFFFFL); }

    public static long indexChunkFromBlock(int x, int z) { return indexChunk(chunkCoordinate(x), chunkCoordinate(z)); }
}
