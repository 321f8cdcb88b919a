// Stand-in for Minecraft's world: blocks below y 64 are stone and the rest air unless set; every
// chunk counts as loaded. setBlock runs the old state's onRemove, the new state's onPlace and the
// neighbours' updateShape as the game does; drops come from the blocks' loot tables.
package net.minecraft.world.level;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.phys.shapes.CollisionContext;

import standin.Console;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = new ResourceKey<>(
            ResourceLocation.fromNamespaceAndPath("minecraft", "dimension"), ResourceLocation.fromNamespaceAndPath("minecraft", "overworld"));

    public final boolean isClientSide;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final WorldBorder border = new WorldBorder();

    protected Level(boolean isClientSide) {
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return OVERWORLD;
    }

    public abstract long getGameTime();

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Outside the build height this is plain air; the game gives void air.
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        return blocks.getOrDefault(pos, (pos.getY() < 64 ? Blocks.STONE : Blocks.AIR).defaultBlockState());
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return true;
    }

    @Override
    public boolean isOutsideBuildHeight(BlockPos pos) {
        return pos.getY() < -64 || pos.getY() >= 320;
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    /**
     * Always true, so spawn protection never stops a player, unlike the game's server world.
     */
    public boolean mayInteract(Player player, BlockPos pos) {
        return true;
    }

    /**
     * Always true; the game checks entities against the state's shape.
     */
    public boolean isUnobstructed(BlockState state, BlockPos pos, CollisionContext context) {
        return true;
    }

    /** Returns false when nothing changed. Flag 16 skips the neighbours' shape updates, flag 32 their drops. */
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        BlockState old = getBlockState(pos);
        if (isOutsideBuildHeight(pos) || old.equals(state)) return false;
        blocks.put(pos, state);
        if (!isClientSide) {
            // isMoving is always false; the game passes true under flag 64.
            old.onRemove(this, pos, state, false);
            state.onPlace(this, pos, old, false);
        }
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0) {
            // There is no recursion depth limit here, unlike the game's 512.
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = pos.relative(direction);
                BlockState current = getBlockState(neighbor);
                BlockState answer = current.updateShape(direction.getOpposite(), getBlockState(pos), this, neighbor, pos);
                if (answer.equals(current)) continue;
                if (answer.isAir()) destroyBlock(neighbor, (flags & Block.UPDATE_SUPPRESS_DROPS) == 0);
                else setBlock(neighbor, answer, flags & ~Block.UPDATE_SUPPRESS_DROPS);
            }
        }
        return true;
    }

    public boolean destroyBlock(BlockPos pos, boolean drop) {
        return destroyBlock(pos, drop, null);
    }

    public boolean destroyBlock(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        if (drop) dropLoot(pos, state);
        // Always air here; the game leaves the block's fluid, such as water.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public boolean removeBlock(BlockPos pos, boolean moving) {
        // moving is ignored and water is not kept, unlike the game.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    /** The stand-in has no redstone or other block that reacts to its neighbours changing. */
    public void updateNeighborsAt(BlockPos pos, Block block) {
    }

    public void drop(BlockPos pos, ItemStack stack) {
        Console.say("dropped " + stack + " at " + pos);
    }

    /**
     * Drops the items of the block's loot table, data/NAMESPACE/loot_table/blocks/NAME.json: one
     * item for each item entry whose block_state_property conditions (on the pool or the entry)
     * all match the state.
     */
    public void dropLoot(BlockPos pos, BlockState state) {
        ResourceLocation name = Registry.of(Registries.BLOCK).getKey(state.getBlock());
        if (name == null) return;
        String path = "data/" + name.namespace() + "/loot_table/blocks/" + name.getPath() + ".json";
        try (InputStream input = Level.class.getClassLoader().getResourceAsStream(path)) {
            if (input == null) return;
            JsonObject table = JsonParser.parseReader(new InputStreamReader(input, StandardCharsets.UTF_8)).getAsJsonObject();
            for (JsonElement pool : list(table, "pools")) {
                if (!matches(pool.getAsJsonObject(), name, state)) continue;
                for (JsonElement element : list(pool.getAsJsonObject(), "entries")) {
                    JsonObject entry = element.getAsJsonObject();
                    if (!entry.get("type").getAsString().equals("minecraft:item") || !matches(entry, name, state)) continue;
                    String[] item = entry.get("name").getAsString().split(":", 2);
                    var dropped = Registry.of(Registries.ITEM).entries().get(ResourceLocation.fromNamespaceAndPath(item[0], item[1]));
                    // Rolls, item functions and non-item entries are ignored here.
                    if (dropped != null) drop(pos, new ItemStack(dropped));
                }
            }
        } catch (IOException failure) {
            throw new UncheckedIOException(failure);
        }
    }

    private static JsonArray list(JsonObject owner, String key) {
        return owner.has(key) ? owner.getAsJsonArray(key) : new JsonArray();
    }

    private static boolean matches(JsonObject owner, ResourceLocation block, BlockState state) {
        for (JsonElement element : list(owner, "conditions")) {
            JsonObject condition = element.getAsJsonObject();
            // Other conditions, such as tool checks, count as passed here.
            if (!condition.get("condition").getAsString().equals("minecraft:block_state_property")) continue;
            if (!condition.get("block").getAsString().equals(block.toString())) return false;
            String values = "," + state.toString().replaceAll("^[^\\[]*\\[?|]$", "") + ",";
            for (var property : condition.getAsJsonObject("properties").entrySet()) {
                if (!values.contains("," + property.getKey() + "=" + property.getValue().getAsString() + ",")) return false;
            }
        }
        return true;
    }
}
