// Stand-in for the Hytale server API (the real server provides this class); see README.
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

/** Yaw, pitch and roll of a block; index() packs them into the rotation index a chunk stores. */
public record RotationTuple(Rotation yaw, Rotation pitch, Rotation roll) {

    public static RotationTuple of(Rotation yaw, Rotation pitch, Rotation roll) {
        return new RotationTuple(yaw, pitch, roll);
    }

    public int index() { return yaw.ordinal() | pitch.ordinal() << 2 | roll.ordinal() << 4; }

    public static RotationTuple get(int index) {
        Rotation[] r = Rotation.values();
        return new RotationTuple(r[index & 3], r[(index >> 2) & 3], r[(index >> 4) & 3]);
    }
}
