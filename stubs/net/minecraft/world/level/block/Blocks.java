// Stand-in for Minecraft's blocks: the stand-in world holds air and stone besides the mod's blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class Blocks {
    public static final Block AIR = register("air");
    public static final Block STONE = register("stone");

    private Blocks() {
    }

    private static Block register(String name) {
        Block block = new Block(BlockBehaviour.Properties.of());
        Registry.of(Registries.BLOCK).register(ResourceLocation.fromNamespaceAndPath("minecraft", name), block);
        return block;
    }
}
