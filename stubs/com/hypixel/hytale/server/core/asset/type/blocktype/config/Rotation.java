// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

/** A quarter-turn rotation. */
public enum Rotation {
    None, Ninety, OneEighty, TwoSeventy;

    public Rotation add(Rotation other) { return values()[(ordinal() + other.ordinal()) % 4]; }
}
