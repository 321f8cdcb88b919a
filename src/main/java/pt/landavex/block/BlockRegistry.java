/*
 * Declares deferred block and item registers under the mod ID, holding one seal desk block and its
 * block item under the same name. Nothing is registered until register(bus) attaches both
 * registers, which the mod constructor does.
 */
package pt.landavex.block;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredBlock;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

import pt.landavex.LandaVexMod;

public final class BlockRegistry {
    private static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks(LandaVexMod.ID);
    private static final DeferredRegister.Items ITEMS = DeferredRegister.createItems(LandaVexMod.ID);

    /**
     * strength sets both hardness and blast resistance to 2.5. noOcclusion stops the block from
     * hiding neighbouring faces, and PushReaction.BLOCK makes pistons unable to move it.
     */
    public static final DeferredBlock<SealDeskBlock> SEAL_DESK = BLOCKS.register("royal_seal_desk", () ->
            new SealDeskBlock(BlockBehaviour.Properties.of()
                    .strength(2.5F)
                    .sound(SoundType.WOOD)
                    .noOcclusion()
                    .pushReaction(PushReaction.BLOCK)));

    /**
     * The supplier calls SEAL_DESK.get(), which works because blocks are registered before items.
     */
    public static final DeferredItem<SealDeskBlock.DeskItem> SEAL_DESK_ITEM = ITEMS.register("royal_seal_desk", () ->
            new SealDeskBlock.DeskItem(SEAL_DESK.get(), new Item.Properties()));

    private BlockRegistry() {
    }

    /**
     * This must run during mod construction, before the registry events fire.
     */
    public static void register(IEventBus bus) {
        BLOCKS.register(bus);
        ITEMS.register(bus);
    }
}
