// Stand-in for Minecraft's world border, at the game's usual +-29,999,984.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public final class WorldBorder {
    private static final int RADIUS = 29_999_984;

    public boolean isWithinBounds(BlockPos pos) {
        return Math.abs(pos.getX()) < RADIUS && Math.abs(pos.getZ()) < RADIUS;
    }
}
