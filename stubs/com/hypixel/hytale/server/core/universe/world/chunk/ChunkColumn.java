// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.ArrayList;
import java.util.List;

/** A chunk's sections, each 32 blocks high. */
public final class ChunkColumn {
    private static final ComponentType<ChunkStore, ChunkColumn> TYPE = new ComponentType<>();

    private final List<Ref<ChunkStore>> sections = new ArrayList<>();

    public ChunkColumn(Store<ChunkStore> store) {
        for (int i = 0; i < WorldChunk.HEIGHT / 32; i++) sections.add(new Ref<>(store));
    }

    public static ComponentType<ChunkStore, ChunkColumn> getComponentType() { return TYPE; }

    /** The section's ref, or null outside the height. */
    public Ref<ChunkStore> getSection(int sectionY) {
        return sectionY >= 0 && sectionY < sections.size() ? sections.get(sectionY) : null;
    }
}
