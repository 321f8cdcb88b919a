// Stand-in for Minecraft's block state: a block with a value for each of its properties; the game
// reaches the block's behaviour through it.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class BlockState {
    private final Block block;
    private final Map<EnumProperty<?>, Enum<?>> values;

    BlockState(Block block, Map<EnumProperty<?>, Enum<?>> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    /** The first state of a block whose definition the builder describes. */
    public static StateDefinition<Block, BlockState> define(Block block, StateDefinition.Builder<Block, BlockState> builder) {
        Map<EnumProperty<?>, Enum<?>> values = new LinkedHashMap<>();
        for (EnumProperty<?> property : builder.properties) values.put(property, property.getPossibleValues().get(0));
        return new StateDefinition<>(new BlockState(block, values));
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    @SuppressWarnings("unchecked")
    public <T extends Enum<T>> T getValue(EnumProperty<T> property) {
        Enum<?> value = values.get(property);
        if (value == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return (T) value;
    }

    public <T extends Enum<T>> BlockState setValue(EnumProperty<T> property, T value) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        if (!property.getPossibleValues().contains(value)) throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this);
        Map<EnumProperty<?>, Enum<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        // Builds a new state on each call, unlike Minecraft, which hands back the block's one
        // shared state for those values; equals compares the block and the values, so two such
        // states still match.
        return new BlockState(block, next);
    }

    public boolean isAir() {
        return block == Blocks.AIR;
    }

    /** Only air gives way to a placed block in the stand-in world. */
    public boolean canBeReplaced() {
        return isAir();
    }

    public boolean canBeReplaced(BlockPlaceContext context) {
        // Ignores the context, unlike Minecraft, which asks the block and also refuses replacement
        // by an item of that same block.
        return canBeReplaced();
    }

    /** A face is sturdy when the state's shape is the full block. */
    public boolean isFaceSturdy(BlockGetter level, BlockPos pos, Direction face) {
        // The face and position go unused, unlike Minecraft, which tests only the shape on the
        // given face, so a slab's bottom counts as sturdy there but not here.
        return getShape(level, pos).isFullBlock();
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return isAir() ? Shapes.empty() : block.getShape(this, level, pos, CollisionContext.of(null));
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return block.canSurvive(this, level, pos);
    }

    public BlockState updateShape(Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        return block.updateShape(this, direction, neighborState, level, pos, neighborPos);
    }

    public void onPlace(Level level, BlockPos pos, BlockState oldState, boolean piston) {
        block.onPlace(this, level, pos, oldState, piston);
    }

    public void onRemove(Level level, BlockPos pos, BlockState next, boolean piston) {
        block.onRemove(this, level, pos, next, piston);
    }

    public void tick(ServerLevel level, BlockPos pos, RandomSource random) {
        block.tick(this, level, pos, random);
    }

    public InteractionResult useWithoutItem(Level level, Player player, BlockHitResult hit) {
        return block.useWithoutItem(this, level, hit.getBlockPos(), player, hit);
    }

    public BlockState rotate(Rotation rotation) {
        return block.rotate(this, rotation);
    }

    public BlockState mirror(Mirror mirror) {
        return block.mirror(this, mirror);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BlockState state && state.block == block && state.values.equals(values);
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(block) * 31 + values.hashCode();
    }

    /** Written as the game writes it: name[property=value,...]. */
    @Override
    public String toString() {
        ResourceLocation name = Registry.of(Registries.BLOCK).getKey(block);
        StringJoiner properties = new StringJoiner(",", "[", "]").setEmptyValue("");
        values.entrySet().stream().sorted(Map.Entry.comparingByKey((a, b) -> a.getName().compareTo(b.getName())))
                .forEach(entry -> properties.add(entry.getKey().getName() + "=" + entry.getValue().name().toLowerCase()));
        return (name == null ? block.toString() : name.toString()) + properties;
    }
}
