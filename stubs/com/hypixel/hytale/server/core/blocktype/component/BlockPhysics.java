// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.server.core.blocktype.component;

import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.BitSet;

/** Per chunk section: which of its 32x32x32 blocks are deco. */
public final class BlockPhysics {
    private static final ComponentType<ChunkStore, BlockPhysics> TYPE = new ComponentType<>();

    private final BitSet deco = new BitSet();

    public static void markDeco(Store<ChunkStore> store, Ref<ChunkStore> section, int x, int y, int z) {
        BlockPhysics physics = store.getComponent(section, TYPE);
        if (physics == null) store.addComponent(section, TYPE, physics = new BlockPhysics());
        physics.deco.set(((y & 31) << 10) | ((z & 31) << 5) | (x & 31));
    }
}
