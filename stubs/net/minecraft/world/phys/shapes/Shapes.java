// Stand-in for Minecraft's shape helpers.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

public final class Shapes {
    private Shapes() {
    }

    public static VoxelShape empty() {
        return new VoxelShape(List.of());
    }

    public static VoxelShape block() {
        return new VoxelShape(List.of(new VoxelShape.Box(0, 0, 0, 1, 1, 1)));
    }

    public static VoxelShape or(VoxelShape first, VoxelShape second) {
        List<VoxelShape.Box> boxes = new ArrayList<>(first.boxes());
        // Keeps the boxes unmerged; Minecraft merges them into one.
        boxes.addAll(second.boxes());
        return new VoxelShape(List.copyOf(boxes));
    }
}
