// Stand-in for Minecraft's placement context: who places what, where and facing which way.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public record BlockPlaceContext(Level getLevel, Player getPlayer, ItemStack getItemInHand, BlockPos getClickedPos, Direction getClickedFace) {
    /** The way the player faces. */
    public Direction getHorizontalDirection() {
        return getPlayer.getDirection();
    }
}
