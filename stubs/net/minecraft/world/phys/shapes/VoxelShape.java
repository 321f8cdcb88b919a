// Stand-in for Minecraft's voxel shape: a union of boxes in block units (0 to 1).
package net.minecraft.world.phys.shapes;

import java.util.List;

public record VoxelShape(List<Box> boxes) {
    public record Box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
    }

    public VoxelShape optimize() {
        return this;
    }

    /** True when one box fills the whole block. */
    public boolean isFullBlock() {
        return boxes.contains(new Box(0, 0, 0, 1, 1, 1));
    }
}
