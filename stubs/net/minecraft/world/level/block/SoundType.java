// Stand-in for Minecraft's block sounds (the stand-in plays none).
package net.minecraft.world.level.block;

public enum SoundType {
    STONE, WOOD
}
