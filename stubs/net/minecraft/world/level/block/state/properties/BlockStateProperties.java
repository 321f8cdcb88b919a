// Stand-in for Minecraft's shared block-state properties.
package net.minecraft.world.level.block.state.properties;

import java.util.List;

import net.minecraft.core.Direction;

/**
 * Holds only facing and half of the game's many shared properties.
 */
public final class BlockStateProperties {
    public static final EnumProperty<Direction> HORIZONTAL_FACING =
            new EnumProperty<>("facing", List.of(Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST));
    public static final EnumProperty<DoubleBlockHalf> DOUBLE_BLOCK_HALF =
            new EnumProperty<>("half", List.of(DoubleBlockHalf.values()));

    private BlockStateProperties() {
    }
}
