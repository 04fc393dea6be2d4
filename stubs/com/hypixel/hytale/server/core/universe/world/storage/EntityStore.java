// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.server.core.universe.world.storage;

/** The store type of a world's entities. */
public final class EntityStore {
    private EntityStore() {}
}
