/*
 * Places and maintains a two-cell-tall desk whose lower cell is the master position and whose
 * upper cell shares its facing. getStateForPlacement checks both cells and returns the lower half.
 * setPlacedBy then writes the upper half, or throws PlacementRejected, which DeskItem.place
 * catches to restore both cells as they were. Removing either half cascades to the other through
 * onRemove, guarded by the thread-local REMOVING and CREATIVE_BREAK. Scheduled ticks recheck the
 * structure every STRUCTURE_CHECK_INTERVAL ticks, and using a valid desk opens the TitleService
 * station at the master position.
 */
package pt.landavex.block;

import com.mojang.serialization.MapCodec;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import pt.landavex.service.TitleService;

public final class SealDeskBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<SealDeskBlock> CODEC = simpleCodec(SealDeskBlock::new);
    public static final EnumProperty<DoubleBlockHalf> HALF = BlockStateProperties.DOUBLE_BLOCK_HALF;

    /**
     * Delay between periodic structure rechecks in tick; at the standard 20 game ticks per second
     * this is ten seconds.
     */
    private static final int STRUCTURE_CHECK_INTERVAL = 200;
    /**
     * Built once, indexed by [half ordinal][facing 2D data value], so getShape is a plain array
     * lookup.
     */
    private static final VoxelShape[][] SHAPES = shapes();
    /**
     * Masters whose removal is running on this thread; removing one half re-enters onRemove for
     * the other, and the failed add stops that second call from cascading again.
     */
    private static final ThreadLocal<Set<Removal>> REMOVING = ThreadLocal.withInitial(HashSet::new);
    /**
     * Upper cell a creative player is breaking while playerWillDestroy clears the lower cell;
     * onRemove skips it so the player's own break of that cell goes ahead.
     */
    private static final ThreadLocal<BlockPos> CREATIVE_BREAK = new ThreadLocal<>();

    public SealDeskBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(HALF, DoubleBlockHalf.LOWER));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, HALF);
    }

    /**
     * Maps an upper-half position to the cell below it, so an upper half at y=65 gives y=64;
     * unloaded chunks, other blocks and lower halves return the position as an immutable copy.
     */
    public static BlockPos master(Level level, BlockPos pos) {
        if (!level.hasChunkAt(pos)) return pos.immutable();
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof SealDeskBlock && state.getValue(HALF) == DoubleBlockHalf.UPPER
                ? pos.below()
                : pos.immutable();
    }

    /**
     * Trusts that state is a desk and returns pos itself for a lower half, without copying it.
     */
    private static BlockPos master(BlockPos pos, BlockState state) {
        return state.getValue(HALF) == DoubleBlockHalf.UPPER ? pos.below() : pos;
    }

    private boolean matches(BlockState state, Direction facing, DoubleBlockHalf half) {
        return state.is(this) && state.getValue(FACING) == facing && state.getValue(HALF) == half;
    }

    /**
     * Requires both cells inside build height and loaded, a lower half at master, a matching upper
     * half above it with the same facing, and a sturdy floor; tick and useWithoutItem both rely on
     * it.
     */
    public boolean validStructure(LevelReader level, BlockPos master) {
        if (level.isOutsideBuildHeight(master) || level.isOutsideBuildHeight(master.above())
                || !level.hasChunkAt(master) || !level.hasChunkAt(master.above())) return false;
        BlockState lower = level.getBlockState(master);
        return lower.is(this)
                && lower.getValue(HALF) == DoubleBlockHalf.LOWER
                && matches(level.getBlockState(master.above()), lower.getValue(FACING), DoubleBlockHalf.UPPER)
                && supported(level, master);
    }

    /**
     * A floor outside build height or in an unloaded chunk counts as unsupported, so no state is
     * read there.
     */
    private static boolean supported(LevelReader level, BlockPos master) {
        BlockPos floor = master.below();
        return !level.isOutsideBuildHeight(floor)
                && level.hasChunkAt(floor)
                && level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Level level = context.getLevel();
        BlockPos base = context.getClickedPos();
        // Faces the desk toward the placing player.
        Direction facing = context.getHorizontalDirection().getOpposite();
        Player player = context.getPlayer();
        // The interaction checks below need a player, so placement without one is refused.
        if (player == null || !supported(level, base)) return null;
        // Both cells must pass every check with the state each would hold; the first failure
        // returns null and cancels placement.
        for (DoubleBlockHalf half : DoubleBlockHalf.values()) {
            BlockPos target = half == DoubleBlockHalf.LOWER ? base : base.above();
            BlockState state = defaultBlockState()
                    .setValue(FACING, facing)
                    .setValue(HALF, half);
            if (level.isOutsideBuildHeight(target)
                    || !level.hasChunkAt(target)
                    || !level.getWorldBorder().isWithinBounds(target)
                    || !level.getBlockState(target).canBeReplaced(context)
                    || !level.mayInteract(player, target)
                    || !player.mayUseItemAt(target, context.getClickedFace(), context.getItemInHand())
                    || !level.isUnobstructed(state, target, CollisionContext.of(player)))
                return null;
        }
        // Only the lower half is placed here; setPlacedBy adds the upper one.
        return defaultBlockState().setValue(FACING, facing);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (level.isClientSide) return;
        BlockPos upper = pos.above();
        // Rechecks once the lower half exists, because the world may have changed since
        // getStateForPlacement; the flags send the upper half to clients without neighbor or shape
        // updates, which follow explicitly once both halves stand.
        if (!matches(level.getBlockState(pos), state.getValue(FACING), DoubleBlockHalf.LOWER)
                || !supported(level, pos)
                || level.isOutsideBuildHeight(upper)
                || !level.hasChunkAt(upper)
                || !level.getBlockState(upper).canBeReplaced()
                || !level.setBlock(upper, state.setValue(HALF, DoubleBlockHalf.UPPER), Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE)) {
            // Caught by DeskItem.place, which undoes the partial placement.
            throw new PlacementRejected();
        }
        level.updateNeighborsAt(pos, this);
        level.updateNeighborsAt(upper, this);
        // One-tick checks start the periodic structure validation on both halves.
        level.scheduleTick(pos, this, 1);
        level.scheduleTick(upper, this, 1);
    }

    /**
     * Both halves need a sturdy floor under the master, so for an upper half at y=65 the floor at
     * y=63 is checked; an upper half also needs its matching lower half.
     */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos base = master(pos, state);
        if (!supported(level, base)) return false;
        return state.getValue(HALF) == DoubleBlockHalf.LOWER
                || matches(level.getBlockState(base), state.getValue(FACING), DoubleBlockHalf.LOWER);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level, BlockPos pos, BlockPos neighborPos) {
        DoubleBlockHalf half = state.getValue(HALF);
        // The partner lies UP from a lower half and DOWN from an upper half; if that neighbor no
        // longer matches, this half turns to air.
        if (direction == (half == DoubleBlockHalf.LOWER ? Direction.UP : Direction.DOWN)
                && !matches(neighborState, state.getValue(FACING), half == DoubleBlockHalf.LOWER ? DoubleBlockHalf.UPPER : DoubleBlockHalf.LOWER)) {
            return Blocks.AIR.defaultBlockState();
        }
        // A lower half also drops when the update from below shows its floor lost support.
        if (half == DoubleBlockHalf.LOWER && direction == Direction.DOWN && !supported(level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        // Every other neighbor change schedules a one-tick revalidation.
        level.scheduleTick(pos, this, 1);
        return state;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean piston) {
        super.onPlace(state, level, pos, oldState, piston);
        // Scheduled on the server for every placement, including one made by setPlacedBy for the
        // upper half.
        if (!level.isClientSide) level.scheduleTick(pos, this, 1);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Each half checks the same master on its own schedule; an invalid structure breaks this
        // cell with drops, otherwise the check repeats.
        if (!validStructure(level, master(pos, state))) level.destroyBlock(pos, true);
        else level.scheduleTick(pos, this, STRUCTURE_CHECK_INTERVAL);
    }

    @Override
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        // A creative player breaking the upper half first clears the lower half with no drops,
        // marking the upper cell in CREATIVE_BREAK so the cascade leaves it to the normal break.
        if (!level.isClientSide && player.isCreative() && state.getValue(HALF) == DoubleBlockHalf.UPPER) {
            BlockPos base = pos.below();
            if (matches(level.getBlockState(base), state.getValue(FACING), DoubleBlockHalf.LOWER)) {
                BlockPos previous = CREATIVE_BREAK.get();
                CREATIVE_BREAK.set(pos.immutable());
                try {
                    level.destroyBlock(base, false, player);
                } finally {
                    // Restores any outer value, so nested breaks on this thread keep their own
                    // marker.
                    if (previous == null) CREATIVE_BREAK.remove();
                    else CREATIVE_BREAK.set(previous);
                }
            }
        }
        return super.playerWillDestroy(level, pos, state, player);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState next, boolean piston) {
        // Cascades only when the cell really leaves: replaced by another block, or by a desk half
        // of a different half or facing.
        if (!level.isClientSide && (!next.is(this)
                || next.getValue(HALF) != state.getValue(HALF)
                || next.getValue(FACING) != state.getValue(FACING))) {
            BlockPos base = master(pos, state);
            Removal removal = new Removal(level, base);
            Set<Removal> removing = REMOVING.get();
            // add is false when this master's removal is already running on this thread, so the
            // nested call skips the cascade.
            if (removing.add(removal)) try {
                Direction facing = state.getValue(FACING);
                // When the upper half goes while the lower still matches, the lower is destroyed
                // with drops, which re-enters here and is skipped by the REMOVING check.
                if (!pos.equals(base)
                        && level.hasChunkAt(base)
                        && matches(level.getBlockState(base), facing, DoubleBlockHalf.LOWER)) {
                    level.destroyBlock(base, true);
                }
                // Removes any matching cell still standing without drops, skipping the cell being
                // removed now and the cell a creative player is breaking.
                for (DoubleBlockHalf half : DoubleBlockHalf.values()) {
                    BlockPos sibling = half == DoubleBlockHalf.LOWER ? base : base.above();
                    if (sibling.equals(pos) || sibling.equals(CREATIVE_BREAK.get())) continue;
                    if (level.hasChunkAt(sibling)
                            && matches(level.getBlockState(sibling), facing, half)) {
                        level.removeBlock(sibling, false);
                    }
                }
            } finally {
                removing.remove(removal);
                // Clears the thread-local once no removal is pending, so the thread keeps no Level
                // reference.
                if (removing.isEmpty()) REMOVING.remove();
            }
        }
        super.onRemove(state, level, pos, next, piston);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        // Only a server player can open the station, and only on a valid structure, keyed by the
        // master position; the result is sided success either way.
        if (!level.isClientSide && player instanceof ServerPlayer serverPlayer) {
            BlockPos base = master(pos, state);
            if (validStructure(level, base)) TitleService.openStation(serverPlayer, base);
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Mirroring is expressed as the rotation the mirror implies for the current facing.
        return state.rotate(mirror.getRotation(state.getValue(FACING)));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPES[state.getValue(HALF).ordinal()][state.getValue(FACING).get2DDataValue()];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision uses the same outline as the visual shape.
        return getShape(state, level, pos, context);
    }

    private static VoxelShape[][] shapes() {
        // Boxes in pixels for a north-facing desk spanning 32 pixels of height across both cells.
        double[][] boxes = {
                {0.7, 0.0, 1.1, 3.3, 11.4, 3.9},
                {12.7, 0.0, 1.1, 15.3, 11.4, 3.9},
                {0.7, 0.0, 12.0, 3.3, 11.4, 14.8},
                {12.7, 0.0, 12.0, 15.3, 11.4, 14.8},
                {1.19, 12.7, 12.49, 2.81, 29.8, 14.16},
                {13.19, 12.7, 12.49, 14.81, 29.8, 14.16},
                {1.4, 29.8, 12.7, 2.6, 31.5, 13.9},
                {13.4, 29.8, 12.7, 14.6, 31.5, 13.9},
                {2.0, 3.1, 7.4, 14.0, 4.1, 8.8},
                {2.0, 8.5, 1.6, 14.0, 11.3, 14.5},
                {0.2, 11.1, 0.6, 15.8, 12.7, 15.4},
                {2.0, 12.7, 2.7, 10.6, 15.2, 10.4},
                {11.1, 12.7, 3.0, 14.8, 15.9, 6.1},
                {11.7, 12.7, 9.5, 15.3, 22.3, 11.6},
                {2.3, 18.3, 12.6, 13.7, 29.4, 14.1},
                {3.7, 16.2, 12.6, 12.3, 18.3, 14.1},
                {1.0, 28.4, 12.1, 15.0, 30.0, 14.7},
                {5.4, 30.0, 12.5, 10.6, 31.9, 14.3}
        };
        VoxelShape[][] result = new VoxelShape[2][4];
        for (DoubleBlockHalf half : DoubleBlockHalf.values()) {
            double dy = half == DoubleBlockHalf.LOWER ? 0.0 : 16.0;
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                VoxelShape shape = Shapes.empty();
                for (double[] b : boxes) {
                    // Clips each box to this half's 16-pixel slice and shifts it down; box y
                    // 12.7..29.8 gives 12.7..16 in the lower half and 0..13.8 in the upper
                    // (dy=16).
                    double y0 = Math.max(b[1], dy) - dy;
                    double y1 = Math.min(b[4], dy + 16.0) - dy;
                    // Boxes wholly outside the slice are dropped, e.g. y 0..11.4 gives an upper
                    // range of 0..-4.6.
                    if (y0 >= y1) continue;
                    // Rotates the north layout about the cell's vertical centre; for EAST, x
                    // 0.7..3.3, z 1.1..3.9 becomes x 12.1..14.9, z 0.7..3.3.
                    VoxelShape piece = switch (facing) {
                        case NORTH -> Block.box(b[0], y0, b[2], b[3], y1, b[5]);
                        case EAST -> Block.box(16.0 - b[5], y0, b[0], 16.0 - b[2], y1, b[3]);
                        case SOUTH -> Block.box(16.0 - b[3], y0, 16.0 - b[5], 16.0 - b[0], y1, 16.0 - b[2]);
                        case WEST -> Block.box(b[2], y0, 16.0 - b[3], b[5], y1, 16.0 - b[0]);
                        default -> throw new IllegalArgumentException("Horizontal desk facing required");
                    };
                    shape = Shapes.or(shape, piece);
                }
                // Optimizing merges the united boxes into a simpler shape before storing.
                result[half.ordinal()][facing.get2DDataValue()] = shape.optimize();
            }
        }
        return result;
    }


    /**
     * Key for REMOVING, pairing the level with a master position so the same coordinates in
     * another level are tracked apart.
     */
    private record Removal(Level level, BlockPos master) {}

    /**
     * Carries a failed upper-half placement from setPlacedBy out to DeskItem.place.
     */
    private static final class PlacementRejected extends RuntimeException {}

    /**
     * Block item for the desk that undoes a half-finished placement when the upper half cannot be
     * written.
     */
    public static final class DeskItem extends BlockItem {
        public DeskItem(SealDeskBlock block, Item.Properties properties) {
            super(block, properties);
        }

        @Override
        public InteractionResult place(BlockPlaceContext context) {
            // The client only predicts; the server runs the checked path below.
            if (context.getLevel().isClientSide) return super.place(context);
            Level level = context.getLevel();
            BlockPos base = context.getClickedPos();
            // Fails before any read or write when the base chunk is unloaded or either cell is
            // outside build height.
            if (!level.hasChunkAt(base)
                    || level.isOutsideBuildHeight(base)
                    || level.isOutsideBuildHeight(base.above())) return InteractionResult.FAIL;
            // Snapshot of both cells taken before placing, so the rollback can restore whatever
            // stood there.
            BlockState[] before = {level.getBlockState(base), level.getBlockState(base.above())};
            // Same facing as getStateForPlacement computes, so only cells this placement wrote are
            // recognized.
            Direction facing = context.getHorizontalDirection().getOpposite();
            try {
                return super.place(context);
            } catch (PlacementRejected failure) {
                // Restore whatever stood there before a half was placed
                Removal removal = new Removal(level, base);
                Set<Removal> removing = REMOVING.get();
                // Registering the base keeps onRemove from cascading while desk halves are
                // overwritten; added records whether this call owns the entry and must remove it.
                boolean added = removing.add(removal);
                try {
                    for (int index = 0; index < 2; index++) {
                        BlockPos target = base.above(index);
                        BlockState current = level.getBlockState(target);
                        DoubleBlockHalf half = index == 0 ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER;
                        if (current.is(getBlock())
                                && current.getValue(FACING) == facing
                                && current.getValue(HALF) == half) {
                            // Restores only cells still holding the expected half with this
                            // facing.
                            level.setBlock(target, before[index], Block.UPDATE_ALL);
                        }
                    }
                } finally {
                    if (added) removing.remove(removal);
                    if (removing.isEmpty()) REMOVING.remove();
                }
                // The placement is reported as failed once both cells are restored.
                return InteractionResult.FAIL;
            }
        }
    }
}
