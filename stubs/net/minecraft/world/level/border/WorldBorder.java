// Stand-in for Minecraft's world border, at the game's usual +-29,999,984.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public final class WorldBorder {
    private static final int RADIUS = 29_999_984;

    /** A block lies within when all of it does: from -RADIUS to RADIUS - 1 on each axis. */
    public boolean isWithinBounds(BlockPos pos) {
        return pos.getX() >= -RADIUS && pos.getX() < RADIUS && pos.getZ() >= -RADIUS && pos.getZ() < RADIUS;
    }
}
