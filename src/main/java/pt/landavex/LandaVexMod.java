/*
 * Sets up the mod: the constructor attaches block, item and creative-tab registries plus a network
 * listener to the mod bus, then hooks five game-bus handlers. Commands, player login and logout,
 * server stop and every post-tick are forwarded to TitleService. The tab and the commands both
 * hand out the same seal desk item. Failures from TitleService are caught during login and the
 * steward command, but not in the other handlers.
 */
package pt.landavex;

import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

import pt.landavex.block.BlockRegistry;
import pt.landavex.compat.CouncilBridge;
import pt.landavex.network.TitleNetwork;
import pt.landavex.service.TitleService;

@Mod(LandaVexMod.ID)
public final class LandaVexMod {
    public static final String ID = "landavex";
    private static final DeferredRegister<CreativeModeTab> TABS =
            DeferredRegister.create(Registries.CREATIVE_MODE_TAB, ID);

    static {
        // The tab is added in the static initializer, so it is already queued when the constructor
        // attaches TABS to the bus. Its icon and display suppliers call SEAL_DESK_ITEM.get() only
        // when the tab is built, which happens after the item has been registered.
        TABS.register("realm_titles", () -> CreativeModeTab.builder()
                .title(Component.translatable("itemGroup.landavex"))
                .icon(() -> new ItemStack(BlockRegistry.SEAL_DESK_ITEM.get()))
                .displayItems((parameters, output) -> output.accept(BlockRegistry.SEAL_DESK_ITEM.get()))
                .build());
    }

    /**
     * NeoForge passes the mod event bus in here. Registry and network setup goes on this bus,
     * while gameplay events go on NeoForge.EVENT_BUS.
     */
    public LandaVexMod(IEventBus bus) {
        BlockRegistry.register(bus);
        TABS.register(bus);
        // The event type this listener handles comes from TitleNetwork.register's parameter.
        bus.addListener(TitleNetwork::register);

        // Each listener's event type comes from the parameter of the referenced method, so each
        // one gets only its own event.
        NeoForge.EVENT_BUS.addListener(LandaVexMod::commands);
        NeoForge.EVENT_BUS.addListener(LandaVexMod::login);
        NeoForge.EVENT_BUS.addListener(LandaVexMod::logout);
        NeoForge.EVENT_BUS.addListener(LandaVexMod::stopped);
        NeoForge.EVENT_BUS.addListener(LandaVexMod::tick);
    }

    private static void commands(RegisterCommandsEvent event) {
        // A bare /titles is open to everyone and only sends help text; false keeps that feedback
        // from being broadcast to operators. The two subcommands need permission level 2.
        event.getDispatcher().register(Commands.literal("titles")
                .executes(context -> {
                    context.getSource().sendSuccess(() -> Component.translatable("gui.landavex.command_help"), false);
                    return 1;
                })
                .then(Commands.literal("desk")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> {
                            // When the source is not a player, such as the console, this throws a
                            // command syntax exception and the command fails.
                            ServerPlayer player =
                                    context.getSource().getPlayerOrException();
                            ItemStack item = new ItemStack(BlockRegistry.SEAL_DESK_ITEM.get());
                            // add returns false when the stack could not be stored in full.
                            // Whatever is left is then dropped at the player's position.
                            if (!player.getInventory().add(item)) {
                                player.drop(item, false);
                            }
                            return 1;
                        }))
                .then(Commands.literal("steward")
                        .requires(source -> source.hasPermission(2))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(context -> {
                                    // When CouncilBridge.loaded() is true, the appointment is
                                    // refused with result 0 and TitleService is never called.
                                    if (CouncilBridge.loaded()) {
                                        context.getSource().sendFailure(Component.translatable("gui.landavex.council_present"));
                                        return 0;
                                    }
                                    // Only RuntimeException is caught here. An unknown target name
                                    // raises the checked CommandSyntaxException, which escapes
                                    // this block and is reported by the command system instead of
                                    // as registry_unavailable.
                                    try {
                                        ServerPlayer player =
                                                EntityArgument.getPlayer(context, "player");
                                        TitleService.appointSteward(player);
                                        // true also broadcasts the appointment to operators.
                                        context.getSource().sendSuccess(
                                                () -> Component.translatable("gui.landavex.steward_set", player.getDisplayName()),
                                                true);
                                        return 1;
                                    } catch (RuntimeException failure) {
                                        context.getSource().sendFailure(
                                                Component.translatable("gui.landavex.registry_unavailable"));
                                        return 0;
                                    }
                                }))));
    }

    private static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            try {
                // Any runtime failure is swallowed, so a TitleService error cannot interrupt the
                // login.
                TitleService.observe(player);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Unlike login, there is no ServerPlayer check; only the UUID is passed on.
        TitleService.logout(event.getEntity().getUUID());
    }

    private static void stopped(ServerStoppedEvent event) {
        TitleService.stop(event.getServer());
    }

    private static void tick(ServerTickEvent.Post event) {
        // Post fires once after every server tick.
        TitleService.tick(event.getServer());
    }
}
