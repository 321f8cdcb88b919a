/*
 * Runs the server side of a title registry that a player opens at a two-block seal desk.
 * openStation stores a per-player Session holding the desk's lower position, dimension, open time
 * and a View of the screen state. action, snapshot and send all re-check that session through
 * requireSession, so requests fail with station_required once the player walks away, the desk
 * breaks or the time limit passes. action parses strict JSON, updates the View, checks the manager
 * and commits a new TitleLedger through TitleData, then replies with a snapshot. tick purges
 * expired grants and drops stale sessions; player-facing methods and tick refuse to run off the
 * server thread.
 */
package pt.landavex.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;
import java.io.StringReader;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;

import pt.landavex.api.TitlesApi;
import pt.landavex.block.BlockRegistry;
import pt.landavex.block.SealDeskBlock;
import pt.landavex.compat.ChroniclesBridge;
import pt.landavex.compat.CouncilBridge;
import pt.landavex.compat.NotificationsBridge;
import pt.landavex.data.TitleData;
import pt.landavex.domain.TitleLedger;
import pt.landavex.network.TitleNetwork;

public final class TitleService {
    /**
     * A session is valid for 300000 ms (five minutes) of wall-clock time, and also for
     * SESSION_TICKS of overworld game time; validate enforces both limits.
     */
    public static final long SESSION_MILLIS = 300000L;
    /**
     * 6000 ticks is five minutes at the standard 20 ticks per second, so a lagging server also
     * ends the session once either limit is reached.
     */
    public static final long SESSION_TICKS = 6000L;
    /**
     * Rows per page for both the definition list and the citizen list; boundedPage and page both
     * divide by it.
     */
    public static final int PAGE_SIZE = 8;
    /**
     * Keyed by player UUID, so a player has at most one open station session and opening another
     * desk replaces it.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    /**
     * Time of the last purge attempt per server; tick uses it to purge at most about once a
     * minute.
     */
    private static final Map<MinecraftServer, Long> LAST_PURGE = new HashMap<>();
    /**
     * Keys accepted in every operation's JSON, because any request may also change the screen
     * state.
     */
    private static final Set<String> VIEW_KEYS = Set.of("selectedPlayer", "dSearch", "pSearch", "dPage", "pPage");
    /**
     * Operation names accepted by action; operations outside this set, or names longer than 16
     * characters, are rejected before the JSON is parsed.
     */
    private static final Set<String> OPERATIONS = Set.of("list", "create", "edit", "delete", "grant", "revoke", "close");

    private TitleService() {
    }

    /**
     * Resolves the clicked block to the desk's master position, validates a fresh session before
     * storing it, and then refreshes the citizen directory. Only after that does it send the first
     * snapshot. Any failure is routed to reject, so the client still gets either a snapshot
     * carrying the error or a closed payload.
     */
    public static void openStation(ServerPlayer player, BlockPos pos) {
        requirePlayer(player);
        try {
            BlockPos master = SealDeskBlock.master(player.level(), pos);
            if (master == null) {
                throw error("station_required");
            }
            long now = System.currentTimeMillis();
            // The initial View selects the opening player with empty searches and page 0; observe
            // on the next lines feeds that player's profile into the ledger before the first
            // snapshot reads it.
            Session session = new Session(player.getServer(), player.level().dimension().location(), master.immutable(), now, ticks(player.getServer()), new View(player.getUUID(), "", "", 0, 0));
            // Validating before put means a station that is already invalid never replaces a
            // session the player may still hold.
            validate(player, session);
            SESSIONS.put(player.getUUID(), session);
            observe(player);
            refreshDirectory(player.getServer());
            send(player, "", "");
        }
        catch (RuntimeException failure) {
            reject(player, key(failure));
        }
    }

    /**
     * Public entry point for other code to demand a valid session; it throws the same
     * gui.landavex.station_required error and discards the session.
     */
    public static void requireStationSession(ServerPlayer player) {
        requireSession(player);
    }

    /**
     * Passes the player's public profile to observeCitizen and writes the ledger back only when a
     * different instance comes back, so an unchanged profile causes no write.
     */
    public static void observe(ServerPlayer player) {
        requirePlayer(player);
        TitleData data = TitleData.get(player.getServer());
        ChroniclesBridge.PublicProfile profile = ChroniclesBridge.read(player);
        TitleLedger replacement = data.ledger().observeCitizen(player.getUUID(), profile.name(), profile.eligible());
        if (replacement != data.ledger()) {
            data.replace(replacement);
        }
    }

    /**
     * Only allowed when the council integration is absent, because manager then comes from the
     * governor instead of the steward; it saves the overworld data storage at once.
     */
    public static void appointSteward(ServerPlayer player) {
        requirePlayer(player);
        if (CouncilBridge.loaded()) {
            throw error("council_present");
        }
        observe(player);
        TitleData data = TitleData.get(player.getServer());
        data.steward(player.getUUID());
        player.getServer().overworld().getDataStorage().save();
    }

    /**
     * Handles one client request in this order: session check, operation whitelist, strict parse,
     * directory refresh, view update, then either close, list or a mutating operation. A mutation
     * passes a manager check, a purge, builds a replacement ledger, re-checks session and manager,
     * and only then commits, saves and notifies.
     */
    public static void action(ServerPlayer player, String operation, String json) {
        requirePlayer(player);
        try {
            Session session = requireSession(player);
            if (operation == null || operation.length() > 16 || !OPERATIONS.contains(operation)) {
                throw error("invalid_request");
            }
            JsonObject input = parse(json, operation);
            refreshDirectory(player.getServer());
            TitleData data = TitleData.get(player.getServer());
            // The View is stored before the permission check, so even a rejected mutation still
            // moves the player's selection, searches and pages; an unknown selectedPlayer rejects
            // the whole request here.
            View view = view(input, session.view(), data.ledger());
            SESSIONS.put(player.getUUID(), session.withView(view));
            if (operation.equals("close")) {
                logout(player.getUUID());
                TitleNetwork.send(player, closed(""));
                return;
            }
            if (operation.equals("list")) {
                send(player, "", "");
                return;
            }
            long now = System.currentTimeMillis();
            Manager manager = manager(player.getServer(), data, now);
            if (manager == null || !player.getUUID().equals(manager.id())) {
                throw error("permission");
            }
            // Expired grants are purged before the operation runs, so the ledger the operation
            // starts from has no expired rows.
            purge(player.getServer(), now);
            TitleLedger ledger = data.ledger();
            TitleLedger.Grant notified = null;
            String notice = "";
            TitleLedger replacement;
            String message;
            switch (operation) {
                case "create": {
                    // The new definition gets a random UUID; the name and description must be JSON
                    // strings within the ledger's length limits or the request fails with
                    // invalid_request.
                    replacement = ledger.createDefinition(UUID.randomUUID(), text(input, "name", TitleLedger.NAME_LIMIT), text(input, "description", TitleLedger.DESCRIPTION_LIMIT));
                    message = "saved";
                    break;
                }
                case "edit": {
                    UUID id = definitionId(input);
                    replacement = ledger.editDefinition(id, text(input, "name", TitleLedger.NAME_LIMIT), text(input, "description", TitleLedger.DESCRIPTION_LIMIT));
                    message = "saved";
                    break;
                }
                case "delete": {
                    replacement = ledger.deleteDefinition(uuid(input, "id"), now);
                    message = "deleted";
                    break;
                }
                case "grant": {
                    // The grant target comes from selectedPlayer in this request's JSON, not from
                    // the stored View, so a grant must name its player explicitly.
                    UUID owner = uuid(input, "selectedPlayer");
                    UUID title = uuid(input, "titleId");
                    UUID grantId = UUID.randomUUID();
                    // Days must be an integer from 0 to TitleLedger.MAX_DAYS. The grant is read
                    // back from the replacement by its fresh id, because only the new ledger
                    // contains it.
                    replacement = ledger.grant(owner, title, integer(input, "days", 0, TitleLedger.MAX_DAYS), now, grantId);
                    notified = replacement.grants().get(grantId);
                    notice = "granted";
                    message = "granted";
                    break;
                }
                case "revoke": {
                    UUID id = uuid(input, "id");
                    // The grant is read from the old ledger before revoke, because the replacement
                    // is not relied on to still hold it.
                    notified = ledger.grants().get(id);
                    replacement = ledger.revoke(id, now);
                    notice = "revoked";
                    message = "revoked";
                    break;
                }
                default: {
                    throw error("invalid_request");
                }
            }
            // Session and manager are checked again right before the commit, so the change is
            // written only if both still hold after the purge and the ledger computation.
            requireSession(player);
            Manager current = manager(player.getServer(), data, System.currentTimeMillis());
            if (current == null || !player.getUUID().equals(current.id())) {
                throw error("permission");
            }
            data.replace(replacement);
            // Saved immediately, so a successful reply means the change is on disk.
            player.getServer().overworld().getDataStorage().save();
            // The notification goes only to an online owner who is not the acting manager. The
            // title name comes from the pre-change ledger, where both granted and revoked titles
            // are still defined.
            if (notified != null && !notified.owner().equals(player.getUUID())) {
                ServerPlayer target = player.getServer().getPlayerList().getPlayer(notified.owner());
                TitleLedger.Definition title = ledger.definitions().get(notified.titleId());
                if (target != null && title != null) {
                    NotificationsBridge.send(target, "notification.landavex." + notice, title.name());
                }
            }
            send(player, "", "gui.landavex." + message);
        }
        catch (RuntimeException failure) {
            reject(player, key(failure));
        }
    }

    /**
     * Builds the full screen state from the ledger and the session's View. A failing manager
     * lookup becomes a governor_unavailable error inside the snapshot instead of an exception, and
     * canManage is then false.
     */
    public static JsonObject snapshot(ServerPlayer player) {
        Session session = requireSession(player);
        refreshDirectory(player.getServer());
        TitleData data = TitleData.get(player.getServer());
        TitleLedger ledger = data.ledger();
        long now = System.currentTimeMillis();
        View view = session.view();
        Manager manager = null;
        String unavailable = "";
        try {
            manager = manager(player.getServer(), data, now);
        }
        catch (RuntimeException failure) {
            unavailable = "gui.landavex.governor_unavailable";
        }
        JsonObject result = new JsonObject();
        result.addProperty("closed", false);
        result.addProperty("serverNow", now);
        result.addProperty("canManage", manager != null && player.getUUID().equals(manager.id()));
        result.addProperty("managerName", manager == null ? "" : manager.name());
        result.addProperty("error", unavailable);
        result.addProperty("message", "");
        result.addProperty("selectedPlayer", view.selected().toString());
        TitleLedger.Citizen selected = ledger.citizens().get(view.selected());
        result.addProperty("playerName", selected == null ? "" : selected.name());
        result.addProperty("dSearch", view.dSearch());
        result.addProperty("pSearch", view.pSearch());
        String dSearch = view.dSearch().toLowerCase(Locale.ROOT);
        String pSearch = view.pSearch().toLowerCase(Locale.ROOT);
        // Definitions are filtered by case-insensitive name substring and sorted by name ignoring
        // case, then by id, so equal names keep a stable order across pages.
        List<TitleLedger.Definition> definitions = ledger.definitions().values().stream().filter(definition -> definition.name().toLowerCase(Locale.ROOT).contains(dSearch)).sorted(Comparator.comparing(TitleLedger.Definition::name, String.CASE_INSENSITIVE_ORDER).thenComparing(TitleLedger.Definition::id)).toList();
        // A citizen matches on its lowercased name, or on the lowercased search text appearing in
        // its UUID string.
        List<TitleLedger.Citizen> citizens = ledger.citizens().values().stream().filter(citizen -> citizen.name().toLowerCase(Locale.ROOT).contains(pSearch) || citizen.id().toString().contains(pSearch)).sorted(Comparator.comparing(TitleLedger.Citizen::name, String.CASE_INSENSITIVE_ORDER).thenComparing(TitleLedger.Citizen::id)).toList();
        // Stored pages are clamped here against the filtered sizes, so a page saved before the
        // search narrowed the list still shows the last page instead of an empty one.
        int dPage = boundedPage(view.dPage(), definitions.size());
        int pPage = boundedPage(view.pPage(), citizens.size());
        result.addProperty("dPage", dPage);
        result.addProperty("pPage", pPage);
        result.addProperty("definitionTotal", definitions.size());
        result.addProperty("citizenTotal", citizens.size());
        JsonArray definitionRows = new JsonArray();
        for (TitleLedger.Definition definition : page(definitions, dPage)) {
            JsonObject row = new JsonObject();
            row.addProperty("id", definition.id().toString());
            row.addProperty("name", definition.name());
            row.addProperty("description", definition.description());
            definitionRows.add(row);
        }
        // The online flags are collected into a set once, so each citizen row is a single lookup.
        HashSet<UUID> online = new HashSet<>();
        player.getServer().getPlayerList().getPlayers().forEach(current -> online.add(current.getUUID()));
        JsonArray citizenRows = new JsonArray();
        for (TitleLedger.Citizen citizen : page(citizens, pPage)) {
            JsonObject row = new JsonObject();
            row.addProperty("id", citizen.id().toString());
            row.addProperty("name", citizen.name());
            row.addProperty("eligible", citizen.eligible());
            row.addProperty("online", online.contains(citizen.id()));
            citizenRows.add(row);
        }
        result.add("definitions", definitionRows);
        result.add("citizens", citizenRows);
        // The grants shown are those TitlesApi reports active for the selected player at this
        // snapshot's time.
        result.add("grants", TitlesApi.activeTitles(ledger, view.selected(), now));
        return result;
    }

    /**
     * Throttled per server: with a last purge at 1000 ms, calls at 30000 ms return early and one
     * at 61000 ms runs. A clock that moved backwards (now < previous) also runs, instead of
     * waiting for it to catch up.
     */
    public static void tick(MinecraftServer server) {
        if (server == null || !server.isSameThread() || server.overworld() == null) {
            return;
        }
        long now = System.currentTimeMillis();
        long previous = LAST_PURGE.getOrDefault(server, 0L);
        if (now >= previous && now - previous < 60000L) {
            return;
        }
        LAST_PURGE.put(server, now);
        try {
            purge(server, now);
        }
        catch (RuntimeException ignored) {
            // a failed purge must not stop the session cleanup below
        }
        // Only this server's sessions are dropped, either past SESSION_MILLIS or opened in the
        // future after a clock jump. The tick limit is left to validate.
        SESSIONS.entrySet().removeIf(entry -> entry.getValue().server() == server && (now < entry.getValue().openedAt() || now - entry.getValue().openedAt() >= SESSION_MILLIS));
    }

    /**
     * Called on disconnect or close; removing an absent entry does nothing.
     */
    public static void logout(UUID player) {
        SESSIONS.remove(player);
    }

    /**
     * Clears every session and the throttle entry that reference this server, so no map holds the
     * stopped server.
     */
    public static void stop(MinecraftServer server) {
        SESSIONS.entrySet().removeIf(entry -> entry.getValue().server() == server);
        LAST_PURGE.remove(server);
    }

    /**
     * Passes every online player's profile through observeCitizen and chains the results, so a
     * single replace writes all changes at once.
     */
    private static void refreshDirectory(MinecraftServer server) {
        TitleData data = TitleData.get(server);
        TitleLedger replacement = data.ledger();
        Iterator<ServerPlayer> iterator = server.getPlayerList().getPlayers().iterator();
        while (iterator.hasNext()) {
            ServerPlayer player = iterator.next();
            ChroniclesBridge.PublicProfile profile = ChroniclesBridge.read(player);
            replacement = replacement.observeCitizen(player.getUUID(), profile.name(), profile.eligible());
        }
        if (replacement != data.ledger()) {
            data.replace(replacement);
        }
    }

    /**
     * With the council integration loaded the current governor is the manager, otherwise the
     * stored steward. A steward missing from the ledger is shown by its UUID string; null means
     * nobody may manage.
     */
    private static Manager manager(MinecraftServer server, TitleData data, long now) {
        if (CouncilBridge.loaded()) {
            CouncilBridge.Governor governor = CouncilBridge.governor(server, now);
            return governor == null ? null : new Manager(governor.id(), governor.name());
        }
        UUID id = data.steward();
        if (id == null) {
            return null;
        }
        TitleLedger.Citizen citizen = data.ledger().citizens().get(id);
        return new Manager(id, citizen == null ? id.toString() : citizen.name());
    }

    /**
     * Does nothing when purgeExpired returns the same ledger. Otherwise it collects the inactive
     * grants from the old ledger before replacing it, because their definitions are also looked up
     * there for the notice.
     */
    private static void purge(MinecraftServer server, long now) {
        TitleData data = TitleData.get(server);
        TitleLedger ledger = data.ledger();
        TitleLedger replacement = ledger.purgeExpired(now);
        if (replacement == ledger) {
            return;
        }
        List<TitleLedger.Grant> expired = ledger.grants().values().stream().filter(row -> !row.activeAt(now)).toList();
        data.replace(replacement);
        server.overworld().getDataStorage().save();
        for (TitleLedger.Grant grant : expired) {
            ServerPlayer target = server.getPlayerList().getPlayer(grant.owner());
            TitleLedger.Definition definition = ledger.definitions().get(grant.titleId());
            // Owners who are offline, or grants whose definition is gone, get no notice; the purge
            // itself still stands.
            if (target == null || definition == null) continue;
            NotificationsBridge.send(target, "notification.landavex.expired", definition.name());
        }
    }

    private static Session requireSession(ServerPlayer player) {
        requirePlayer(player);
        Session session = SESSIONS.get(player.getUUID());
        validate(player, session);
        return session;
    }

    /**
     * Checks that the server is the same, the player is alive and not removed, and both time
     * windows hold. The player must be in the same dimension, within 8 blocks of the centre of the
     * lower block (squared distance 64), and both desk blocks must be loaded. The two-block
     * structure is checked last.
     */
    private static void validate(ServerPlayer player, Session session) {
        long now = System.currentTimeMillis();
        long tick = ticks(player.getServer());
        // A time earlier than openedAt or openedTick also fails, so a clock or game time that
        // moved backwards ends the session instead of extending it.
        if (session == null || session.server() != player.getServer() || !player.isAlive() || player.isRemoved() || now < session.openedAt() || now - session.openedAt() >= SESSION_MILLIS || tick < session.openedTick() || tick - session.openedTick() >= SESSION_TICKS || !player.level().dimension().location().equals(session.dimension()) || player.distanceToSqr(session.pos().getX() + 0.5, session.pos().getY() + 0.5, session.pos().getZ() + 0.5) > 64.0 || !player.level().hasChunkAt(session.pos()) || !player.level().hasChunkAt(session.pos().above())) {
            throw error("station_required");
        }
        BlockState lower = player.level().getBlockState(session.pos());
        BlockState upper = player.level().getBlockState(session.pos().above());
        // Both blocks must be seal desk halves in LOWER/UPPER order with the same facing, and
        // validStructure must agree.
        if (!lower.is(BlockRegistry.SEAL_DESK.get()) || !upper.is(BlockRegistry.SEAL_DESK.get()) || lower.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) != DoubleBlockHalf.LOWER || upper.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) != DoubleBlockHalf.UPPER || lower.getValue(BlockStateProperties.HORIZONTAL_FACING) != upper.getValue(BlockStateProperties.HORIZONTAL_FACING) || !BlockRegistry.SEAL_DESK.get().validStructure(player.level(), session.pos())) {
            throw error("station_required");
        }
    }

    /**
     * Rejects calls with no player, no server, or from a thread other than the server's, so the
     * static maps are only used from that thread by these paths.
     */
    private static void requirePlayer(ServerPlayer player) {
        if (player == null || player.getServer() == null || !player.getServer().isSameThread()) {
            throw error("invalid_request");
        }
    }

    private static long ticks(MinecraftServer server) {
        return server.overworld().getGameTime();
    }

    /**
     * Merges request fields over the old View; absent keys keep their old values. The selected
     * UUID must be a known citizen, and pages must lie in 0..100000.
     */
    private static View view(JsonObject input, View old, TitleLedger ledger) {
        UUID selected = input.has("selectedPlayer") ? uuid(input, "selectedPlayer") : old.selected();
        if (!ledger.citizens().containsKey(selected)) {
            throw error("unknown_player");
        }
        String dSearch = input.has("dSearch") ? search(input, "dSearch") : old.dSearch();
        String pSearch = input.has("pSearch") ? search(input, "pSearch") : old.pSearch();
        int dPage = input.has("dPage") ? integer(input, "dPage", 0, 100000) : old.dPage();
        int pPage = input.has("pPage") ? integer(input, "pPage", 0, 100000) : old.pPage();
        return new View(selected, dSearch, pSearch, dPage, pPage);
    }

    private static String search(JsonObject input, String key) {
        String value = text(input, key, 64);
        // Character.FORMAT is the Unicode format category of invisible characters. Those, and
        // control characters, are not allowed in search text.
        if (value.codePoints().anyMatch(point -> Character.isISOControl(point) || Character.getType(point) == Character.FORMAT)) {
            throw error("invalid_request");
        }
        return value;
    }

    /**
     * Largest page index is (size - 1) / PAGE_SIZE: 17 rows gives 16 / 8 = 2, so a request for
     * page 5 becomes 2. Zero rows gives -1 / 8 = 0 with Java truncation, so the result is page 0.
     */
    private static int boundedPage(int requested, int size) {
        return Math.min(requested, Math.max(0, (size - 1) / PAGE_SIZE));
    }

    /**
     * With the page already bounded, first never passes the row count: page 2 of 17 rows is
     * subList(16, 17), and page 0 of an empty list is subList(0, 0).
     */
    private static <T> List<T> page(List<T> rows, int page) {
        int first = page * PAGE_SIZE;
        return rows.subList(first, Math.min(rows.size(), first + PAGE_SIZE));
    }

    /**
     * Edit may name the definition by id, by titleUUID, or by both. When both are given they must
     * be the same UUID.
     */
    private static UUID definitionId(JsonObject input) {
        UUID id = input.has("id") ? uuid(input, "id") : uuid(input, "titleUUID");
        if (input.has("titleUUID") && !id.equals(uuid(input, "titleUUID"))) {
            throw error("invalid_request");
        }
        return id;
    }

    /**
     * Requires a JSON string primitive; numbers are rejected even when the limit would allow them.
     * Length is counted in UTF-16 chars.
     */
    private static String text(JsonObject input, String key, int limit) {
        if (!input.has(key) || !input.get(key).isJsonPrimitive() || !input.getAsJsonPrimitive(key).isString()) {
            throw error("invalid_request");
        }
        String value = input.get(key).getAsString();
        if (value.length() > limit) {
            throw error("invalid_request");
        }
        return value;
    }

    /**
     * Round-tripping through toString accepts only the canonical lowercase 36-character form.
     * Uppercase or unpadded UUIDs that fromString would take are refused.
     */
    private static UUID uuid(JsonObject input, String key) {
        String value = text(input, key, 36);
        try {
            UUID id = UUID.fromString(value);
            if (!id.toString().equals(value)) {
                throw error("invalid_request");
            }
            return id;
        }
        catch (IllegalArgumentException failure) {
            throw error("invalid_request");
        }
    }

    /**
     * intValueExact raises ArithmeticException for values beyond int range, such as the 10-digit
     * 9999999999 that parse lets through, and that also becomes invalid_request.
     */
    private static int integer(JsonObject input, String key, int min, int max) {
        if (!input.has(key) || !input.get(key).isJsonPrimitive() || !input.getAsJsonPrimitive(key).isNumber()) {
            throw error("invalid_request");
        }
        try {
            int value = input.get(key).getAsBigDecimal().intValueExact();
            if (value < min || value > max) {
                throw error("invalid_request");
            }
            return value;
        }
        catch (ArithmeticException | NumberFormatException failure) {
            throw error("invalid_request");
        }
    }

    /**
     * Rejects input longer than 2048 chars, keys not allowed for the operation, duplicate keys,
     * values that are not strings or plain integers, and trailing content after the object.
     * Lenient mode is off, so comments or unquoted names fail as well.
     */
    private static JsonObject parse(String json, String operation) {
        if (json == null || json.length() > 2048) {
            throw error("invalid_request");
        }
        // Every operation may carry the View keys; the switch adds only the fields that operation
        // reads.
        HashSet<String> allowed = new HashSet<>(VIEW_KEYS);
        switch (operation) {
            case "create": {
                allowed.addAll(Set.of("name", "description"));
                break;
            }
            case "edit": {
                allowed.addAll(Set.of("id", "titleUUID", "name", "description"));
                break;
            }
            case "delete": 
            case "revoke": {
                allowed.add("id");
                break;
            }
            case "grant": {
                allowed.addAll(Set.of("titleId", "days"));
            }
        }
        try (JsonReader reader = new JsonReader(new StringReader(json))) {
            JsonToken token;
            reader.setLenient(false);
            reader.beginObject();
            JsonObject result = new JsonObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (!allowed.contains(name) || result.has(name)) {
                    throw error("invalid_request");
                }
                token = reader.peek();
                if (token == JsonToken.STRING) {
                    result.addProperty(name, reader.nextString());
                    continue;
                }
                if (token != JsonToken.NUMBER) {
                    throw error("invalid_request");
                }
                // Number tokens are read as raw text. The pattern takes an optional minus and at
                // most 10 digits with no leading zeros, fraction or exponent, so Long.parseLong
                // never overflows.
                String number = reader.nextString();
                if (!number.matches("-?(0|[1-9][0-9]{0,9})")) {
                    throw error("invalid_request");
                }
                result.addProperty(name, Long.parseLong(number));
            }
            reader.endObject();
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw error("invalid_request");
            }
            return result;
        }
        catch (IOException | IllegalStateException | NumberFormatException failure) {
            throw error("invalid_request");
        }
    }

    /**
     * Builds a fresh snapshot, which re-validates the session and may throw. A non-empty error
     * overrides the snapshot's own error field.
     */
    private static void send(ServerPlayer player, String error, String message) {
        JsonObject snapshot = snapshot(player);
        if (!error.isEmpty()) {
            snapshot.addProperty("error", error);
        }
        snapshot.addProperty("message", message);
        TitleNetwork.send(player, snapshot);
    }

    /**
     * Tries to report the error inside a normal snapshot. If even that fails, for example because
     * no valid session remains, it drops the session and sends a closed payload carrying the
     * error.
     */
    private static void reject(ServerPlayer player, String error) {
        try {
            send(player, error, "");
        }
        catch (RuntimeException failure) {
            logout(player.getUUID());
            TitleNetwork.send(player, closed(error));
        }
    }

    /**
     * Has the same fields as a snapshot, with empty values and closed set to true, so the client
     * can read either shape the same way.
     */
    private static JsonObject closed(String error) {
        JsonObject result = new JsonObject();
        result.addProperty("closed", true);
        result.addProperty("canManage", false);
        result.addProperty("serverNow", System.currentTimeMillis());
        result.addProperty("error", error);
        result.addProperty("message", "");
        result.addProperty("managerName", "");
        result.addProperty("selectedPlayer", "");
        result.addProperty("playerName", "");
        result.addProperty("dSearch", "");
        result.addProperty("pSearch", "");
        result.addProperty("dPage", 0);
        result.addProperty("pPage", 0);
        result.addProperty("definitionTotal", 0);
        result.addProperty("citizenTotal", 0);
        result.add("definitions", new JsonArray());
        result.add("citizens", new JsonArray());
        result.add("grants", new JsonArray());
        return result;
    }

    /**
     * Messages made by error keep their gui.landavex. key. Any other failure, including an
     * exception with no message, is reported as registry_unavailable.
     */
    private static String key(Throwable error) {
        String message = error.getMessage();
        return message != null && message.startsWith("gui.landavex.") ? message : "gui.landavex.registry_unavailable";
    }

    /**
     * Returns rather than throws, so callers write throw error(...) and the compiler sees that the
     * branch ends.
     */
    private static IllegalStateException error(String code) {
        return new IllegalStateException("gui.landavex." + code);
    }

    private record Manager(UUID id, String name) {
    }

    /**
     * Holds the server by reference; validate and tick compare it with == against the player's
     * current server.
     */
    private record Session(MinecraftServer server, ResourceLocation dimension, BlockPos pos, long openedAt, long openedTick, View view) {
        Session withView(View replacement) {
            return new Session(this.server, this.dimension, this.pos, this.openedAt, this.openedTick, replacement);
        }
    }

    /**
     * The screen state kept between requests: the selected citizen, the definition and player
     * search texts, and their page indices.
     */
    private record View(UUID selected, String dSearch, String pSearch, int dPage, int pPage) {
    }
}
