// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.server.core.universe;

import java.util.UUID;

/** A connected player. */
public final class PlayerRef {
    private final UUID uuid;

    public PlayerRef(UUID uuid) { this.uuid = uuid; }

    public UUID getUuid() { return uuid; }
}
