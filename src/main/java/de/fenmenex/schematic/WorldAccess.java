package de.fenmenex.schematic;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;

/**
 * Block reads and writes on a world. Each call works on the loaded chunk that
 * holds (x, z); a block in a chunk that isn't loaded reads as 0 and can't be set.
 */
final class WorldAccess {
    private WorldAccess() {}

    /** The loaded chunk with that chunk index, or null. */
    static WorldChunk getChunkIfLoaded(World world, long chunkIndex) {
        return world.getChunkIfLoaded(chunkIndex);
    }

    /** The chunk with that chunk index if it is loaded (ticking or not), or null. */
    static WorldChunk getNonTickingChunk(World world, long chunkIndex) {
        return getChunkIfLoaded(world, chunkIndex);
    }

    private static WorldChunk chunkAt(World world, int x, int z) {
        return getChunkIfLoaded(world, ChunkUtil.indexChunkFromBlock(x, z));
    }

    /** Block index at the position (0 = Empty). */
    static int getBlock(World world, int x, int y, int z) {
        WorldChunk chunk = chunkAt(world, x, z);
        return chunk == null ? 0 : chunk.getBlock(x, y, z);
    }

    /** Packed rotation index at the position. */
    static int getRotationIndex(World world, int x, int y, int z) {
        WorldChunk chunk = chunkAt(world, x, z);
        return chunk == null ? 0 : chunk.getRotationIndex(x, y, z);
    }

    /** Places the block with that string id, rotation 0. False if the id is unknown. */
    static boolean setBlock(World world, int x, int y, int z, String id) {
        int idx = BlockType.getAssetMap().getIndex(id);
        if (idx == Integer.MIN_VALUE) return false;
        return setBlock(world, x, y, z, idx);
    }

    /** Places the block with that index, rotation 0. */
    static boolean setBlock(World world, int x, int y, int z, int id) {
        return setBlock(world, x, y, z, id, BlockType.getAssetMap().getAsset(id), 0, 0, 0);
    }

    /** False when the chunk isn't loaded or the placement fails. */
    static boolean setBlock(World world, int x, int y, int z, int id, BlockType type,
                            int rotation, int filler, int settings) {
        WorldChunk chunk = chunkAt(world, x, z);
        return chunk != null && chunk.setBlock(x, y, z, id, type, rotation, filler, settings);
    }

    /** Applies a block update at the position. */
    static void performBlockUpdate(World world, int x, int y, int z) {
        WorldChunk chunk = chunkAt(world, x, z);
        if (chunk == null) throw new IllegalStateException("chunk not loaded at " + x + "," + z);
        chunk.performBlockUpdate(x, y, z);
    }
}
