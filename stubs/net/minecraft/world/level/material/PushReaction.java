// Stand-in for Minecraft's piston push reaction (the stand-in has no pistons).
package net.minecraft.world.level.material;

public enum PushReaction {
    NORMAL, BLOCK
}
