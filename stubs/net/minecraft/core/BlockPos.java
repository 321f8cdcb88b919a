// Stand-in for Minecraft's block position.
package net.minecraft.core;

public record BlockPos(int getX, int getY, int getZ) {
    public BlockPos relative(Direction direction) {
        return new BlockPos(getX + direction.getStepX(), getY + direction.getStepY(), getZ + direction.getStepZ());
    }

    public BlockPos above() {
        return above(1);
    }

    public BlockPos above(int distance) {
        return new BlockPos(getX, getY + distance, getZ);
    }

    public BlockPos below() {
        return above(-1);
    }

    public BlockPos immutable() {
        return this;
    }

    @Override
    public String toString() {
        // Space-separated here, unlike Minecraft, where a BlockPos prints as BlockPos{x=1, y=2,
        // z=3}.
        return getX + " " + getY + " " + getZ;
    }
}
