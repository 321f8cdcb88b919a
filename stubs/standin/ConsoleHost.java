// Stand-in for the game itself (Minecraft with NeoForge): loads the mod as the game does, starts
// a server on a world folder and plays the game's part from console lines.
package standin;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.RegisterEvent;
import pt.cronicasrp.ModAttachments;
import pt.cronicasrp.domain.CharacterProfile;
import pt.realmcouncil.CouncilData;
import pt.realmcouncil.domain.CouncilState;

public final class ConsoleHost {
    /** The modId of each [[mods]] table of neoforge.mods.toml. */
    private static final Pattern MOD_ID = Pattern.compile("\\[\\[mods]][^\\[]*?^\\s*modId\\s*=\\s*\"([^\"]+)\"", Pattern.MULTILINE);
    /** The block interaction reach of a survival player, plus the game's margin. */
    private static final double REACH = 5.5;
    private static List<String> mods;
    private static String loadReport;
    private final MinecraftServer server;
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();
    private final Minecraft client = Minecraft.getInstance();
    private boolean stopped;

    private ConsoleHost(Path world) {
        server = new MinecraftServer(world);
    }

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("usage: ConsoleHost WORLD_FOLDER [COMPANION_MOD_ID ...]");
            System.exit(2);
        }
        ConsoleHost host = start(Path.of(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.print(loadReport + Console.take());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !host.stopped && (line = input.readLine()) != null; ) System.out.print(host.run(line));
        if (!host.stopped) System.out.print(host.run("stop"));
    }

    /** What loading the mod printed: what it registered. */
    public static String loadReport() {
        return loadReport;
    }

    /** Loads the mod (once), then starts a server on the world folder with those companion mods. */
    public static ConsoleHost start(Path world, String... companions) {
        if (mods == null) loadMods();
        List<String> loaded = new ArrayList<>(mods);
        loaded.addAll(List.of(companions));
        ModList.get().setLoaded(loaded);
        Minecraft.getInstance().reset();
        ConsoleHost host = new ConsoleHost(world);
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(host.commands));
        Console.say("commands: " + String.join(", ", host.commands.getRoot().children().keySet()));
        Console.say("server started on " + world + (companions.length == 0 ? "" : " with " + String.join(", ", companions)));
        return host;
    }

    public MinecraftServer server() {
        return server;
    }

    /** The mod classes the game would find: the @Mod class whose id neoforge.mods.toml declares, beside it. */
    private static void loadMods() {
        mods = new ArrayList<>();
        IEventBus modBus = BusBuilder.builder().build();
        try {
            for (URL toml : Collections.list(ConsoleHost.class.getClassLoader().getResources("META-INF/neoforge.mods.toml"))) {
                String text = new String(toml.openStream().readAllBytes(), StandardCharsets.UTF_8);
                for (Matcher id = MOD_ID.matcher(text); id.find(); ) {
                    Class<?> main = modClass(toml, id.group(1));
                    main.getConstructor(IEventBus.class).newInstance(modBus);
                    mods.add(id.group(1));
                    Console.say("loaded mod " + id.group(1) + ": " + main.getName());
                }
            }
        } catch (IOException | ReflectiveOperationException | URISyntaxException failure) {
            throw new IllegalStateException("Cannot load the mods", failure);
        }
        // The game posts RegisterEvent for every registry, but here only blocks, items and
        // creative tabs get one, so holders of a deferred register for any other registry are
        // never bound.
        modBus.post(new RegisterEvent(Registries.BLOCK));
        modBus.post(new RegisterEvent(Registries.ITEM));
        modBus.post(new RegisterEvent(Registries.CREATIVE_MODE_TAB));
        modBus.post(new RegisterPayloadHandlersEvent());
        Registry.of(Registries.BLOCK).entries().keySet().stream().filter(name -> mods.contains(name.namespace()))
                .forEach(name -> Console.say("block " + name));
        Registry.of(Registries.ITEM).entries().keySet().forEach(name -> Console.say("item " + name));
        Registry.of(Registries.CREATIVE_MODE_TAB).entries().forEach((name, tab) -> Console.say("creative tab " + name + " \""
                + tab.getDisplayName().getString() + "\" icon " + tab.getIconItem() + ": " + tab.getDisplayItems()));
        PayloadRegistrar.REGISTERED.forEach((name, registration) -> Console.say("payload " + name
                + (registration.toServer() ? " to server" : " to client") + ", version " + registration.version()));
        loadReport = Console.take();
    }

    private static Class<?> modClass(URL toml, String id) throws IOException, URISyntaxException, ClassNotFoundException {
        List<String> names;
        if (toml.getProtocol().equals("jar")) {
            names = ((JarURLConnection) toml.openConnection()).getJarFile().stream().map(entry -> entry.getName()).toList();
        } else {
            Path root = Path.of(toml.toURI()).getParent().getParent();
            try (Stream<Path> files = Files.walk(root)) {
                names = files.map(file -> root.relativize(file).toString().replace('\\', '/')).toList();
            }
        }
        for (String name : names) {
            if (!name.endsWith(".class")) continue;
            Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, ConsoleHost.class.getClassLoader());
            Mod mod = type.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(id)) return type;
        }
        throw new ClassNotFoundException("No @Mod(\"" + id + "\") class beside " + toml);
    }

    /** Runs one console line and answers what it printed. */
    public String run(String line) {
        String[] words = line.trim().split(" +");
        Screen shown = client.screen;
        try {
            if (stopped) throw new IllegalStateException("the server has stopped");
            if (line.isBlank()) return Console.take();
            if (words[0].startsWith("/")) command(new CommandSourceStack(server, null), line.trim().substring(1));
            else step(words, line.trim());
            Console.runQueued();
        } catch (RuntimeException | CommandSyntaxException failure) {
            Console.say("error: " + failure.getMessage());
        }
        if (client.screen != shown) Console.say(client.screen == null ? "the screen closed" : "the screen \"" + client.screen.getTitle().getString() + "\" opened");
        return Console.take();
    }

    private void command(CommandSourceStack source, String command) {
        try {
            commands.execute(command, source);
        } catch (CommandSyntaxException failure) {
            source.sendFailure(Component.literal(failure.getMessage()));
        }
    }

    private void step(String[] words, String line) throws CommandSyntaxException {
        ServerLevel level = server.overworld();
        switch (words[0]) {
            case "join" -> join(words[1], List.of(words).contains("op"), List.of(words).contains("creative"));
            case "leave" -> leave(player(words[1]));
            case "tp" -> {
                ServerPlayer player = player(words[1]);
                player.moveTo(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                        words.length > 5 ? Direction.valueOf(words[5].toUpperCase()) : player.getDirection());
                Console.say(words[1] + " is at " + words[2] + " " + words[3] + " " + words[4] + " facing " + player.getDirection().name().toLowerCase());
            }
            case "place" -> {
                ServerPlayer player = player(words[1]);
                // The block always comes from inventory slot 0, whereas the game places what is in
                // the main hand.
                ItemStack hand = player.getInventory().getItem(0);
                if (!(hand.getItem() instanceof BlockItem item) || hand.isEmpty()) throw new IllegalStateException(words[1] + " holds no block");
                Console.say("place: " + item.place(new BlockPlaceContext(level, player, hand, pos(words, 2), Direction.UP)));
            }
            case "use" -> {
                ServerPlayer player = player(words[1]);
                BlockPos pos = pos(words, 2);
                if (player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) > REACH * REACH) throw new IllegalStateException(pos + " is out of reach");
                // No block of the stand-in acts on the item in hand, so the use goes on to the block, as in the game.
                Console.say("use: " + level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(pos, Direction.UP)));
            }
            case "break" -> {
                ServerPlayer player = player(words[1]);
                // Unlike the game, and unlike use here, break does not check the player's reach.
                BlockPos pos = pos(words, 2);
                BlockState state = level.getBlockState(pos);
                if (state.isAir()) throw new IllegalStateException("there is no block at " + pos);
                state.getBlock().playerWillDestroy(level, pos, state, player);
                boolean removed = level.removeBlock(pos, false);
                if (removed && !player.isCreative()) level.dropLoot(pos, state);
                Console.say(player.getGameProfile().getName() + " broke " + state + " at " + pos);
            }
            case "block" -> Console.say(pos(words, 1) + ": " + level.getBlockState(pos(words, 1)));
            case "inv" -> {
                List<ItemStack> items = player(words[1]).getInventory().items;
                for (int slot = 0; slot < items.size(); slot++) if (!items.get(slot).isEmpty()) Console.say("slot " + slot + ": " + items.get(slot));
            }
            case "tick" -> {
                for (int tick = words.length > 1 ? Integer.parseInt(words[1]) : 1; tick > 0; tick--) {
                    // Only Post is posted here, while NeoForge also posts ServerTickEvent.Pre
                    // before each server tick.
                    level.tick();
                    NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
                    client.tick();
                    Console.runQueued();
                }
            }
            case "screen" -> screen(words.length > 1 ? Path.of(line.substring(7).trim()) : null);
            case "click" -> click(line.substring(6).trim());
            case "type" -> type(line.substring(5).trim());
            case "scroll" -> {
                openScreen().mouseScrolled(openScreen().width / 2.0, openScreen().height / 2.0, 0, Double.parseDouble(words[1]));
                Console.say("scrolled " + words[1]);
            }
            case "resize" -> {
                client.resizeWindow(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                Console.say("window is " + words[1] + " x " + words[2]);
            }
            case "esc" -> {
                openScreen().keyPressed(256, 0, 0);
                Console.say("pressed Escape");
            }
            case "api" -> Console.say(pt.landavex.api.TitlesApi.activeTitlesJson(server, ServerPlayer.offlineId(words[1])));
            case "profile" -> {
                companion("cronicasrp");
                player(words[1]).setData(ModAttachments.PROFILE.get(), new CharacterProfile(true, line.split(" +", 3)[2]));
                Console.say(words[1] + " created the character " + line.split(" +", 3)[2]);
            }
            case "governor" -> {
                companion("realmcouncil");
                long now = System.currentTimeMillis();
                long minutes = words.length > 2 ? Long.parseLong(words[2]) : 60;
                CouncilData.get(server).state.mandate = new CouncilState.Mandate(ServerPlayer.offlineId(words[1]), words[1], now, now + minutes * 60_000, now);
                Console.say(words[1] + " holds the council's mandate for " + minutes + " minutes");
            }
            case "stop" -> stop();
            default -> {
                if (words.length < 2 || !words[1].startsWith("/")) throw new IllegalArgumentException("unknown line: " + line);
                command(new CommandSourceStack(server, player(words[0])), line.substring(words[0].length()).trim().substring(1));
            }
        }
    }

    private void join(String name, boolean op, boolean creative) {
        if (server.getPlayerList().getPlayerByName(name) != null) throw new IllegalStateException(name + " is already online");
        ServerPlayer player = new ServerPlayer(server.overworld(), name, op);
        player.setCreative(creative);
        // The game spawns a joining player at the world spawn, whereas here every player starts at
        // 0 64 0 facing south.
        player.moveTo(0, 64, 0, Direction.SOUTH);
        server.getPlayerList().getPlayers().add(player);
        // The first player to join becomes the client's player, like the host of a single-player
        // world, and later players have no client here.
        if (client.player == null) {
            client.player = player;
            client.level = server.overworld();
        }
        Console.say(name + " joined the game" + (client.player == player ? " (local player)" : ""));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    private void leave(ServerPlayer player) {
        server.getPlayerList().getPlayers().remove(player);
        player.setRemoved();
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        if (client.player == player) client.reset();
        Console.say(player.getGameProfile().getName() + " left the game");
    }

    /** Players leave, the data is saved, and ServerStoppedEvent follows. */
    private void stop() {
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) leave(player);
        server.overworld().getDataStorage().save();
        // NeoForge posts ServerStoppingEvent before players are removed and ServerStoppedEvent
        // after, whereas here only ServerStoppedEvent is posted.
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(server));
        client.reset();
        stopped = true;
        Console.say("server stopped");
    }

    private void screen(Path png) {
        Screen screen = openScreen();
        GuiGraphics graphics = new GuiGraphics(screen.width, screen.height);
        screen.render(graphics, -1, -1, 0);
        Console.say("screen \"" + screen.getTitle().getString() + "\":");
        graphics.lines().forEach(text -> Console.say("  " + text));
        for (AbstractWidget widget : screen.children()) {
            if (!widget.visible) continue;
            if (widget instanceof EditBox box) Console.say("  field [" + label(box) + "] = \"" + box.getValue() + "\"");
            else Console.say("  button [" + label(widget) + "]" + (widget.active ? "" : " (inactive)"));
        }
        if (png != null) {
            graphics.save(png);
            Console.say("saved " + png);
        }
    }

    /** Clicks the Nth (default first) visible button whose label is LABEL. */
    private void click(String request) {
        Matcher numbered = Pattern.compile("(.*\\S)\\s+(\\d+)").matcher(request);
        String label = numbered.matches() ? numbered.group(1) : request;
        int wanted = numbered.matches() ? Integer.parseInt(numbered.group(2)) : 1;
        for (AbstractWidget widget : openScreen().children()) {
            if (widget instanceof AbstractButton && widget.visible && label(widget).equals(label) && --wanted == 0) {
                press(widget);
                Console.say("clicked [" + label + "]" + (widget.active ? "" : " (inactive: nothing happens)"));
                return;
            }
        }
        throw new IllegalArgumentException("no visible button [" + request + "]");
    }

    /** Clicks the field whose label starts the line, deletes its text and types the rest key by key. */
    private void type(String request) {
        Screen screen = openScreen();
        for (AbstractWidget widget : screen.children()) {
            if (!(widget instanceof EditBox box) || !widget.visible || !(request + " ").startsWith(label(box) + " ")) continue;
            String text = request.substring(label(box).length()).trim();
            press(box);
            for (int count = box.getValue().length(); count > 0; count--) screen.keyPressed(259, 0, 0);
            text.chars().forEach(typed -> screen.charTyped((char) typed, 0));
            Console.say("typed into [" + label(box) + "]: \"" + box.getValue() + "\"");
            return;
        }
        throw new IllegalArgumentException("no visible field for [" + request + "]");
    }

    private void press(AbstractWidget widget) {
        openScreen().mouseClicked(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
    }

    private static String label(AbstractWidget widget) {
        return widget.getMessage().getString().replaceAll("\\s+", " ").trim();
    }

    private Screen openScreen() {
        if (client.screen == null) throw new IllegalStateException("no screen is open");
        return client.screen;
    }

    private ServerPlayer player(String name) {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name);
        if (player == null) throw new IllegalArgumentException(name + " is not online");
        return player;
    }

    private static void companion(String id) {
        if (!ModList.get().isLoaded(id)) throw new IllegalStateException(id + " is not loaded: start the host with it after the world folder");
    }

    private static BlockPos pos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]), Integer.parseInt(words[from + 2]));
    }
}
