// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.server.core.universe.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A world with its own thread. The chunks -LOADED_RADIUS .. LOADED_RADIUS-1 on each
 * axis (around spawn) are loaded; every other chunk is not.
 */
public final class World {
    static final int LOADED_RADIUS = 4;

    private final ExecutorService thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "world");
        t.setDaemon(true);
        return t;
    });
    private final Store<ChunkStore> chunkStore = new Store<>();
    private final Map<Long, WorldChunk> chunks = new HashMap<>();

    public World() {
        for (int cx = -LOADED_RADIUS; cx < LOADED_RADIUS; cx++) {
            for (int cz = -LOADED_RADIUS; cz < LOADED_RADIUS; cz++) {
                Ref<ChunkStore> ref = new Ref<>(chunkStore);
                chunkStore.addComponent(ref, ChunkColumn.getComponentType(), new ChunkColumn(chunkStore));
                chunks.put(ChunkUtil.indexChunk(cx, cz), new WorldChunk(ref));
            }
        }
    }

    /** Runs the task on the world's thread, after the tasks queued before it. */
    public void execute(Runnable task) { thread.execute(task); }

    /** Waits until the tasks queued so far have run. */
    public void awaitQueued() throws InterruptedException {
        try {
            thread.submit(() -> {}).get();
        } catch (ExecutionException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The loaded chunk of that chunk index, or null. */
    public WorldChunk getChunkIfLoaded(long index) { return chunks.get(index); }
}
