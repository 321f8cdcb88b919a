// Stand-in for Minecraft's read access to a world's chunks and height.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelReader extends BlockGetter {
    boolean hasChunkAt(BlockPos pos);

    boolean isOutsideBuildHeight(BlockPos pos);
}
