// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.BitSet;

/** A 32x32 column of blocks, 0..319 high: block index and rotation index per position (world coordinates). */
public final class WorldChunk {
    public static final int HEIGHT = 320;

    private final Ref<ChunkStore> reference;
    private int[] blocks;
    private byte[] rotations;
    private final BitSet updated = new BitSet();

    public WorldChunk(Ref<ChunkStore> reference) { this.reference = reference; }

    /** The chunk in the world's chunk store, which holds its ChunkColumn. */
    public Ref<ChunkStore> getReference() { return reference; }

    private static int index(int x, int y, int z) { return (y << 10) | ((z & 31) << 5) | (x & 31); }

    private static boolean inside(int y) { return y >= 0 && y < HEIGHT; }

    public synchronized int getBlock(int x, int y, int z) {
        return inside(y) && blocks != null ? blocks[index(x, y, z)] : 0;
    }

    public synchronized int getRotationIndex(int x, int y, int z) {
        return inside(y) && blocks != null ? rotations[index(x, y, z)] : 0;
    }

    /** False when the position is outside the height or the type is unknown. */
    public synchronized boolean setBlock(int x, int y, int z, int id, BlockType type, int rotation, int filler, int settings) {
        if (!inside(y) || type == null) return false;
        if (blocks == null) {
            blocks = new int[32 * 32 * HEIGHT];
            rotations = new byte[32 * 32 * HEIGHT];
        }
        blocks[index(x, y, z)] = id;
        rotations[index(x, y, z)] = (byte) rotation;
        return true;
    }

    /** Records a block update at that position. */
    public synchronized void performBlockUpdate(int x, int y, int z) {
        if (inside(y)) updated.set(index(x, y, z));
    }
}
