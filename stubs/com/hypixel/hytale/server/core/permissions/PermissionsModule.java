// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.server.core.permissions;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** The permissions granted to each player. */
public final class PermissionsModule {
    private static final PermissionsModule INSTANCE = new PermissionsModule();

    private final Map<UUID, Set<String>> granted = new ConcurrentHashMap<>();

    public static PermissionsModule get() { return INSTANCE; }

    public void grant(UUID player, String permission) {
        granted.computeIfAbsent(player, u -> ConcurrentHashMap.newKeySet()).add(permission);
    }

    public boolean hasPermission(UUID player, String permission) {
        return granted.getOrDefault(player, Set.of()).contains(permission);
    }
}
