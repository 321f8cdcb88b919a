/*
 * Shows a registry of titles from a JSON snapshot sent by the server, and sends the user's actions
 * back as named operations. receive parses each snapshot and, on the client thread, either opens a
 * new screen or passes the snapshot to the open one through accept, which rebuilds the layout.
 * init lays out the body in two parts. Static shapes go into paintings as closures that subtract
 * the current scroll when drawn. Buttons and edit boxes go into bodyWidgets with their unscrolled
 * y. Every action goes through request, which merges the current search, page and selection into
 * the payload and sets waiting until the next snapshot or a 200-tick timeout. Typed text is copied
 * into the draft fields by rememberFields before each rebuild, so it survives the widgets being
 * recreated.
 */
package pt.landavex.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import pt.landavex.domain.TitleLedger;
import pt.landavex.network.TitleNetwork;

/**
 * The registrar presented to ordinary citizens and civic authorities.
 */
public final class TitleScreen extends Screen {
    /**
     * Formats expiry times in UTC to the minute; it is used only by date, and an expiresAt of 0
     * never reaches it because character shows such a grant as permanent.
     */
    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.ROOT)
            .withZone(ZoneOffset.UTC);

    /**
     * The order matters: init builds tabs from the first tabCount constants, so a non-manager gets
     * only REGISTRY and a manager gets all three in this order.
     */
    private enum Tab { REGISTRY, HONOURS, CATALOG }

    /**
     * Deferred draw calls, cleared and refilled by every init; each closure reads scroll when it
     * runs, so scrolling needs only a repaint and not a new layout.
     */
    private final List<Consumer<GuiGraphics>> paintings = new ArrayList<>();
    /**
     * Scrollable widgets paired with their layout y; the tabs and the close button are not in this
     * list, so they stay fixed while the body scrolls.
     */
    private final List<BodyWidget> bodyWidgets = new ArrayList<>();

    private JsonObject data;
    /**
     * Every outgoing message goes through this consumer as an operation name plus a payload,
     * including the "close" sent by onClose.
     */
    private BiConsumer<String, JsonObject> requestSender = TitleNetwork::request;
    private Tab tab = Tab.REGISTRY;
    /**
     * An empty selectedTitle means no definition is chosen, and the editor then offers to create a
     * new one.
     */
    private String selectedTitle = "";
    private String selectedTitleName = "";
    private String selectedTitleDescription = "";
    /**
     * Id of the definition that the drafts were last loaded from; editor reloads the drafts only
     * when the selection differs from it, so typed edits survive rebuilds.
     */
    private String editingTitle = "";
    private String draftName = "";
    private String draftDescription = "";
    /**
     * Search texts for definitions and citizens; readView overwrites them from each snapshot, and
     * rememberFields overwrites them from the search boxes.
     */
    private String dSearch = "";
    private String pSearch = "";
    /**
     * Kept as raw text and checked only when Grant is pressed, so a partly typed number is never
     * rejected while editing.
     */
    private String days = "30";
    /**
     * A translation key rather than text; render passes it to Component.translatable, and error
     * decides whether it is drawn in the warning colour.
     */
    private String notice = "";
    /**
     * The operation last sent; accept uses it to select a newly created definition, then clears
     * it.
     */
    private String pendingOperation = "";
    /**
     * While set, request refuses new operations and every body button and edit box is built
     * inactive or read-only.
     */
    private boolean waiting;
    private boolean temporary;
    private boolean definitionPicker;
    private boolean citizenPicker;
    private boolean deleteConfirm;
    private boolean error;
    /**
     * Stops readView from selecting the first definition again after the user has chosen to start
     * a new one.
     */
    private boolean newMode;

    /**
     * px, py, pw, ph bound the panel; bodyTop and bodyBottom bound the scrolling band;
     * contentHeight is measured by init; ticks drives the periodic refresh and waitingTicks the
     * timeout.
     */
    private int px, py, pw, ph, bodyTop, bodyBottom, scroll, contentHeight, ticks, waitingTicks;
    /**
     * Set to null at the start of each init and recreated only when the current layout shows them,
     * so rememberFields skips boxes that are not on screen instead of reading old values.
     */
    private EditBox nameInput, descriptionInput, daysInput, definitionSearch, citizenSearch;

    /**
     * Only receive creates the screen; a non-empty "error" in the snapshot takes precedence, and
     * "message" is shown only when there is no error.
     */
    private TitleScreen(JsonObject snapshot) {
        super(tr("title"));
        this.data = snapshot;
        readView();
        notice = string(data, "error");
        error = !notice.isEmpty();
        if (!error) notice = string(data, "message");
    }

    /** Opens or refreshes the screen from a server snapshot. */
    public static void receive(String json) {
        // Oversized or null input is dropped before parsing; a parse failure or a top-level value
        // that is not an object throws a RuntimeException and is silently dropped.
        if (json == null
                || json.length() > 65536) return;
        JsonObject snapshot;
        try { snapshot = JsonParser.parseString(json).getAsJsonObject(); }
        catch (RuntimeException ignored) { return; }
        // Parsing runs on the caller's thread, while every screen change is deferred onto the
        // client thread through execute.
        Minecraft mc = Minecraft.getInstance();
        mc.execute(() -> {
            // An empty object or "closed": true closes only a screen of this type, and still shows
            // the error key in chat even when another screen is open.
            if (snapshot.size() == 0 || flag(snapshot, "closed")) {
                if (mc.screen instanceof TitleScreen) mc.setScreen(null);
                if (mc.player != null && !string(snapshot, "error").isEmpty())
                    mc.player.displayClientMessage(Component.translatable(string(snapshot, "error")), false);
                return;
            }
            // Without a player or a level the snapshot is ignored, so no screen opens.
            if (mc.player == null || mc.level == null) return;
            // Reusing the open screen keeps its drafts, tab, pickers and scroll instead of
            // starting over.
            if (mc.screen instanceof TitleScreen active) active.accept(snapshot);
            else mc.setScreen(new TitleScreen(snapshot));
        });
    }

    private void accept(JsonObject snapshot) {
        // Saves typed text before the state changes, because the rebuild at the end recreates
        // every edit box.
        rememberFields();
        // Read before data is replaced, so that a change of permission can be detected and the
        // scroll reset.
        boolean wasManager = canManage();
        data = snapshot; waiting = false; waitingTicks = 0;
        notice = string(data, "error"); error = !notice.isEmpty();
        if (!error) notice = string(data, "message");
        readView();
        // After a successful create, the new definition is found by matching draftName, and only
        // on the current page; the loop does not stop, so if two entries share the name the later
        // one wins, as in [a "Knight", b "Knight"] selecting b.
        if (!error && "create".equals(pendingOperation)) {
            for (JsonElement element : array("definitions"))
                if (element.isJsonObject()
                        && draftName.equals(string(element.getAsJsonObject(), "name"))) {
                    selectedTitle = string(element.getAsJsonObject(), "id");
                    newMode = false; readSelectedTitle();
                }
        }
        pendingOperation = "";
        // With manage rights gone, init builds only the REGISTRY tab, so any other tab and the
        // manager-only pickers are reset.
        if (!canManage()) { tab = Tab.REGISTRY; deleteConfirm = false; definitionPicker = false; }
        if (wasManager != canManage()) scroll = 0;
        // When a delete reply arrives and the selected id is no longer listed, the editor falls
        // back to creating a new definition.
        if (!selectedTitle.isEmpty() && definition(selectedTitle) == null
                && "gui.landavex.deleted".equals(notice)) newDefinition();
        rebuildWidgets();
    }

    /**
     * Search texts always come from the snapshot; the first definition is selected only when
     * nothing is selected and new mode is off.
     */
    private void readView() {
        dSearch = string(data, "dSearch"); pSearch = string(data, "pSearch");
        if (!newMode && selectedTitle.isEmpty() && !array("definitions").isEmpty()
                && array("definitions").get(0).isJsonObject())
            selectedTitle = string(array("definitions").get(0).getAsJsonObject(), "id");
        readSelectedTitle();
    }

    /**
     * If the id is not on the current page, the previous name and description are kept, so a
     * selection from another page still shows its name.
     */
    private void readSelectedTitle() {
        JsonObject definition = definition(selectedTitle);
        if (definition != null) {
            selectedTitleName = string(definition, "name");
            selectedTitleDescription = string(definition, "description");
        }
    }

    /**
     * Every key used by this screen is prefixed with "gui.landavex.".
     */
    private static Component tr(String key, Object... args) {
        return Component.translatable("gui.landavex." + key, args);
    }

    /**
     * Returns "" for a missing key, a JSON null, or any value Gson cannot read as a string, so
     * callers treat "" as absent.
     */
    private static String string(JsonObject object, String key) {
        try { return object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : ""; }
        catch (RuntimeException ignored) { return ""; }
    }

    /**
     * Returns 0 when the key is missing or unreadable; that is why pages start at 0 and an
     * expiresAt of 0 means permanent.
     */
    private static long number(JsonObject object, String key) {
        try { return object.has(key) ? object.get(key).getAsLong() : 0; }
        catch (RuntimeException ignored) { return 0; }
    }

    private static boolean flag(JsonObject object, String key) {
        try { return object.has(key) && object.get(key).getAsBoolean(); }
        catch (RuntimeException ignored) { return false; }
    }

    /**
     * When the key is absent or not an array, this returns a new empty array that is never stored,
     * so loops over it do nothing.
     */
    private JsonArray array(String key) {
        return data.has(key) && data.get(key).isJsonArray() ? data.getAsJsonArray(key) : new JsonArray();
    }

    /**
     * Read from the current snapshot on each call, so it follows the latest permission after
     * accept replaces data.
     */
    private boolean canManage() { return flag(data, "canManage"); }
    private boolean wide() { return pw >= 600; }
    private boolean compact() { return ph < 300; }

    /**
     * Searches only the definitions in the current snapshot's page and returns null when the id is
     * not there.
     */
    private JsonObject definition(String id) {
        for (JsonElement element : array("definitions"))
            if (element.isJsonObject() && id.equals(string(element.getAsJsonObject(), "id")))
                return element.getAsJsonObject();
        return null;
    }

    private String titleName() {
        return selectedTitleName.isEmpty() ? tr("choose_title").getString() : selectedTitleName;
    }

    /**
     * Returns true when the selected player is not in the current citizen list, so the Grant
     * button stays enabled unless the row says otherwise.
     */
    private boolean selectedEligible() {
        for (JsonElement element : array("citizens"))
            if (element.isJsonObject()
                    && string(data, "selectedPlayer").equals(string(element.getAsJsonObject(), "id")))
                return flag(element.getAsJsonObject(), "eligible");
        return true;
    }

    @Override
    protected void init() {
        // Resets everything that init fills, because init runs again on every rebuild and the
        // lists would otherwise keep growing.
        paintings.clear(); bodyWidgets.clear(); nameInput = null; descriptionInput = null; daysInput = null;
        definitionSearch = null; citizenSearch = null;
        // The panel is capped at 764×424 with at least 6 px of margin; for example, a width of 800
        // gives pw 764 and px 18, and a width of 500 gives pw 488 and px 6.
        pw = Math.min(764, width - 12); ph = Math.min(424, height - 12);
        px = (width - pw) / 2; py = (height - ph) / 2;
        int tabY = py + (compact() ? 34 : 50); bodyTop = tabY + 27; bodyBottom = py + ph - (compact() ? 40 : 47);

        // Example: with pw 764 and three tabs, (764 − 32 − 10) / 3 = 240, which is capped at 152;
        // a single tab is also capped at 152.
        int tabCount = canManage() ? 3 : 1, gap = 5, tabW = Math.min(152, (pw - 32 - gap * (tabCount - 1)) / tabCount);
        for (int i = 0; i < tabCount; i++) {
            Tab target = Tab.values()[i];
            addRenderableWidget(new SealButton(px + 16 + i * (tabW + gap), tabY, tabW, 20, tr("tab_"
                    + target.name().toLowerCase(Locale.ROOT)), () -> {
                // Switching tabs saves typed text, resets the scroll and disarms any pending
                // delete confirmation before the layout is rebuilt.
                rememberFields(); tab = target; scroll = 0; deleteConfirm = false; rebuildWidgets();
            }, target == tab));
        }

        int left = px + 16, start = bodyTop, fullW = pw - 32;
        // Wide panels show the list and the editor side by side; narrower ones put the list in a
        // fold above the editor.
        if (tab == Tab.CATALOG) {
            if (wide()) {
                int leftW = 230, rightX = left + leftW + 12, rightW = fullW - leftW - 12;
                int endA = catalog(left, start, leftW, true);
                int endB = editor(rightX, start, rightW);
                // The taller of the two columns decides the scroll range.
                contentHeight = Math.max(endA, endB) - start;
            } else {
                int y = start;
                y = fold(left, y, fullW, "catalogue", titleName(), definitionPicker, () -> {
                    rememberFields(); definitionPicker = !definitionPicker; scroll = 0; rebuildWidgets();
                });
                if (definitionPicker) y = catalog(left, y + 5, fullW, true) + 10;
                y = editor(left, y + 7, fullW);
                contentHeight = y - start;
            }
        } else if (wide()) {
            int leftW = 224, rightX = left + leftW + 12, rightW = fullW - leftW - 12;
            int endA = citizens(left, start, leftW);
            int endB = character(rightX, start, rightW);
            contentHeight = Math.max(endA, endB) - start;
        } else {
            int y = start;
            y = fold(left, y, fullW, "citizens", string(data, "playerName"), citizenPicker, () -> {
                rememberFields(); citizenPicker = !citizenPicker; scroll = 0; rebuildWidgets();
            });
            if (citizenPicker) y = citizens(left, y + 5, fullW) + 9;
            y = character(left, y + 8, fullW);
            contentHeight = y - start;
        }
        // Clamped again because the new layout may be shorter than before, for example after a
        // page with fewer rows.
        scroll = Math.clamp(scroll, 0, maximumScroll());
        positionWidgets();
        // Added as an ordinary renderable rather than a body widget, so it stays put at the
        // panel's bottom-right corner.
        addRenderableWidget(new SealButton(px + pw - 88, py + ph - 28, 72, 18, tr("close"), this::onClose, false));
    }

    private void rememberFields() {
        if (nameInput != null) draftName = nameInput.getValue();
        if (descriptionInput != null) draftDescription = descriptionInput.getValue();
        if (daysInput != null) days = daysInput.getValue();
        if (definitionSearch != null) dSearch = definitionSearch.getValue();
        if (citizenSearch != null) pSearch = citizenSearch.getValue();
    }

    /**
     * Draws a 43-pixel header whose button toggles a section, and returns the y just below it.
     */
    private int fold(int x, int y, int w, String section, String value, boolean open, Runnable action) {
        paper(x, y, w, 43);
        label(tr(section), x + 10, y + 7, w - 47, TitleTheme.MUTED, false);
        bodyButton(x + 7, y + 20, w - 14, 18, Component.literal((open ? "− " : "+ ") + value), action, false)
                .setTooltip(Tooltip.create(tr(open ? "collapse" : "expand")));
        return y + 43;
    }

    /**
     * Citizen rows are 39 px apart; the result is at least 100 px below the start, so a short list
     * still takes up a steady block.
     */
    private int citizens(int x, int y, int w) {
        int baseline = y;
        heading(tr("citizens"), x, y, w, tr("citizens_count", number(data, "citizenTotal"))); y += 34;
        citizenSearch = input(x + 8, y, w - 61, pSearch, 64, tr("search_citizens"), null);
        bodyButton(x + w - 47, y, 39, 19, tr("find"), () -> search(false), false); y += 28;
        JsonArray citizens = array("citizens");
        if (citizens.isEmpty()) {
            paper(x + 3, y, w - 6, 48); paragraph(tr("no_citizens"), x + 11, y + 7, w - 22, TitleTheme.MUTED); y += 53;
        }
        for (JsonElement element : citizens) {
            if (!element.isJsonObject()) continue;
            JsonObject value = element.getAsJsonObject();
            String id = string(value, "id"), name = string(value, "name");
            boolean selected = id.equals(string(data, "selectedPlayer"));
            paper(x + 3, y, w - 6, 34);
            if (selected) stripe(x + 3, y, 3, 34, TitleTheme.GREEN);
            label(Component.literal(name), x + 12, y + 6, w - 54, TitleTheme.INK, true);
            label(tr(!flag(value, "eligible") ? "no_profile" : flag(value, "online") ? "online" : "offline"),
                    x + 12, y + 20, w - 55, flag(value, "online") ? 0xFF4E7048 : TitleTheme.MUTED, false);
            bodyButton(x + w - 37, y + 8, 28, 19, Component.literal(selected ? "◆" : "›"), () -> {
                rememberFields();
                JsonObject args = new JsonObject(); args.addProperty("selectedPlayer", id);
                // Selection is done by the server through a "list" request; on narrow panels the
                // picker closes at once rather than waiting for the reply.
                request("list", args); if (!wide()) { citizenPicker = false; scroll = 0; }
            }, selected); y += 39;
        }
        y = pager(x, y + 3, w, false);
        return Math.max(y + 4, baseline + 100);
    }

    /**
     * With manageMode true, picking a definition also loads it into the drafts; from the grant
     * form (false) it only selects. Neither choice contacts the server.
     */
    private int catalog(int x, int y, int w, boolean manageMode) {
        heading(tr("catalogue"), x, y, w, tr("definitions_count", number(data, "definitionTotal"))); y += 34;
        definitionSearch = input(x + 8, y, w - 61, dSearch, 48, tr("search_titles"), null);
        bodyButton(x + w - 47, y, 39, 19, tr("find"), () -> search(true), false); y += 28;
        JsonArray titles = array("definitions");
        if (titles.isEmpty()) {
            paper(x + 3, y, w - 6, 48); paragraph(tr("no_definitions"), x + 11, y + 7, w - 22, TitleTheme.MUTED); y += 53;
        }
        for (JsonElement element : titles) {
            if (!element.isJsonObject()) continue;
            JsonObject value = element.getAsJsonObject();
            String id = string(value, "id"), name = string(value, "name");
            bodyButton(x + 3, y, w - 6, 27, Component.literal(name), () -> {
                rememberFields(); selectedTitle = id; newMode = false; readSelectedTitle(); deleteConfirm = false;
                // Setting editingTitle to the picked id stops editor from loading the drafts a
                // second time.
                definitionPicker = false; if (manageMode) { editingTitle = id; draftName = name; draftDescription = string(value, "description"); }
                scroll = 0; rebuildWidgets();
            }, id.equals(selectedTitle)).setTooltip(Tooltip.create(Component.literal(string(value, "description"))));
            y += 32;
        }
        return pager(x, y + 3, w, true) + 4;
    }

    /**
     * Counts pages of eight with at least one page; for example, 17 entries give (17 + 7) / 8 = 3
     * pages, and 0 entries give 1. Pages from the snapshot start at zero and are shown plus one.
     */
    private int pager(int x, int y, int w, boolean definitions) {
        String key = definitions ? "dPage" : "pPage", totalKey = definitions ? "definitionTotal" : "citizenTotal";
        int page = (int) number(data, key), total = (int) number(data, totalKey), pages = Math.max(1, (total + 7) / 8);
        bodyButton(x + 5, y, 28, 18, Component.literal("‹"), () -> changePage(definitions, page - 1), false).active = !waiting && page > 0;
        label(tr("page", page + 1, pages), x + 38, y + 6, w - 76, TitleTheme.LABEL, false);
        bodyButton(x + w - 33, y, 28, 18, Component.literal("›"), () -> changePage(definitions, page + 1), false).active = !waiting && page + 1 < pages;
        return y + 23;
    }

    /**
     * A new search goes back to page 0 of that list; the search text itself reaches the payload
     * through rememberFields inside request.
     */
    private void search(boolean definitions) {
        rememberFields(); JsonObject args = new JsonObject(); args.addProperty(definitions ? "dPage" : "pPage", 0);
        request("list", args);
    }

    private void changePage(boolean definitions, int target) {
        rememberFields(); JsonObject args = new JsonObject(); args.addProperty(definitions ? "dPage" : "pPage", target);
        request("list", args);
    }

    /**
     * Positions captured in the closures are layout coordinates; each painting subtracts scroll
     * itself when drawn.
     */
    private int character(int x, int y, int w) {
        int baseline = y;
        paper(x, y, w, 58); stripe(x, y, w, 3, TitleTheme.GOLD);
        paintings.add(graphics -> TitleTheme.seal(graphics, x + w - 26, baseline + 25 - scroll, 1, false));
        label(tr("public_record"), x + 12, y + 10, w - 59, TitleTheme.MUTED, false);
        label(Component.literal(string(data, "playerName")), x + 12, y + 26, w - 59, TitleTheme.INK, true);
        label(tr("active_count", array("grants").size()), x + 12, y + 42, w - 58, TitleTheme.MUTED, false);
        y += 67;

        if (tab == Tab.HONOURS && canManage()) y = grantForm(x, y, w) + 10;
        heading(tr("active_titles"), x, y, w, tr(tab == Tab.HONOURS ? "revoke_hint" : "public_hint")); y += 35;
        JsonArray grants = array("grants");
        if (grants.isEmpty()) {
            int seal = y; paper(x, y, w, 82); paintings.add(graphics -> TitleTheme.seal(graphics, x + 27, seal + 29 - scroll, 1, false));
            paragraph(tr("no_grants"), x + 51, y + 20, w - 65, TitleTheme.MUTED); return y + 92;
        }
        for (JsonElement element : grants) {
            if (!element.isJsonObject()) continue;
            JsonObject value = element.getAsJsonObject();
            String id = string(value, "id");
            // Card height grows with the wrapped description; for example, two lines with the
            // revoke row give 49 + 22 + 25 = 96 px.
            int lines = font.split(Component.literal(string(value, "description")), w - 28).size();
            int height = 49 + Math.max(1, lines) * 11 + (tab == Tab.HONOURS && canManage() ? 25 : 0);
            paper(x, y, w, height); stripe(x, y, 3, height, 0xFF9A7D43);
            label(Component.literal(string(value, "name")), x + 12, y + 10, w - 24, TitleTheme.INK, true);
            int after = paragraph(Component.literal(string(value, "description")), x + 12, y + 25, w - 24, TitleTheme.MUTED);
            long expires = number(value, "expiresAt");
            label(expires == 0 ? tr("permanent_honour") : tr("expires", date(expires)), x + 12, after + 6, w - 24, TitleTheme.GREEN, false);
            if (tab == Tab.HONOURS && canManage())
                bodyButton(x + w - 102, y + height - 25, 90, 18, tr("revoke"), () -> {
                    // Sends the grant's own id, not the title definition's id.
                    JsonObject args = new JsonObject(); args.addProperty("id", id); request("revoke", args);
                }, false).active = !waiting;
            y += height + 9;
        }
        return y + 3;
    }

    private int grantForm(int x, int y, int w) {
        int baseline = y; heading(tr("grant_title"), x, y, w, tr("grant_hint")); y += 35;
        label(tr("selected_title"), x + 10, y, w - 20, TitleTheme.LABEL, false); y += 13;
        bodyButton(x + 7, y, w - 14, 23, Component.literal(titleName() + "  ▾"), () -> {
            rememberFields(); definitionPicker = !definitionPicker; rebuildWidgets();
        }, true); y += 30;
        if (definitionPicker) y = catalog(x + 4, y, w - 8, false) + 7;
        label(tr("duration"), x + 10, y, w - 20, TitleTheme.LABEL, false); y += 14;
        int half = (w - 21) / 2;
        bodyButton(x + 7, y, half, 20, tr("permanent"), () -> { rememberFields(); temporary = false; rebuildWidgets(); }, !temporary);
        bodyButton(x + 14 + half, y, half, 20, tr("temporary"), () -> { rememberFields(); temporary = true; rebuildWidgets(); }, temporary);
        y += 27;
        if (temporary) {
            // The filter accepts zero to three digits, including an empty box; the range is
            // checked only when Grant is pressed.
            daysInput = input(x + 8, y, 48, days, 3, tr("days"), value -> value.matches("[0-9]{0,3}"));
            label(tr("days_range"), x + 64, y + 6, w - 74, TitleTheme.LABEL, false); y += 27;
        }
        bodyButton(x + 7, y, w - 14, 23, tr("grant"), () -> {
            rememberFields(); int parsed = 0;
            // parsed stays 0 for a permanent grant; a temporary one outside 1..MAX_DAYS sets a
            // local error notice and sends nothing, and render shows the notice on the next frame.
            if (temporary) try { parsed = Integer.parseInt(days); if (parsed < 1 || parsed > TitleLedger.MAX_DAYS) throw new NumberFormatException(); }
                catch (NumberFormatException invalid) { notice = "gui.landavex.days_invalid"; error = true; return; }
            JsonObject args = new JsonObject(); args.addProperty("selectedPlayer", string(data, "selectedPlayer"));
            args.addProperty("titleId", selectedTitle); args.addProperty("days", parsed); request("grant", args);
        }, false).active = !waiting && !selectedTitle.isEmpty() && selectedEligible();
        y += 30;
        if (!selectedEligible()) y = paragraph(tr("profile_required"), x + 10, y, w - 20, TitleTheme.WARNING) + 8;
        stripe(x + 4, y, w - 8, 1, 0xFF8C7548);
        return Math.max(y + 5, baseline + 100);
    }

    private int editor(int x, int y, int w) {
        int baseline = y; boolean existing = !selectedTitle.isEmpty();
        heading(tr(existing ? "edit_title" : "new_title"), x, y, w, tr("definition_hint")); y += 36;
        // Drafts are reloaded only when the selection changes, so text typed before a rebuild is
        // not overwritten.
        if (existing && !selectedTitle.equals(editingTitle)) {
            editingTitle = selectedTitle; draftName = selectedTitleName; draftDescription = selectedTitleDescription;
        }
        label(tr("name"), x + 9, y, w - 18, TitleTheme.LABEL, false); y += 14;
        nameInput = input(x + 8, y, w - 16, draftName, TitleLedger.NAME_LIMIT, tr("name"), null); y += 29;
        label(tr("description"), x + 9, y, w - 18, TitleTheme.LABEL, false); y += 14;
        descriptionInput = input(x + 8, y, w - 16, draftDescription, TitleLedger.DESCRIPTION_LIMIT, tr("description"), null); y += 29;
        label(tr("preview"), x + 10, y, w - 20, TitleTheme.LABEL, false); y += 14;
        // Sized for the longest possible description so the card does not jump while typing.
        int cardH = 47 + font.split(Component.literal("W".repeat(TitleLedger.DESCRIPTION_LIMIT)), w - 30).size() * 11;
        paper(x + 3, y, w - 6, cardH); stripe(x + 3, y, 3, cardH, TitleTheme.GREEN);
        int cardY = y;
        // Reads the live edit boxes on each frame, so the preview follows typing without a
        // rebuild.
        paintings.add(graphics -> {
            String currentName = nameInput == null ? draftName : nameInput.getValue();
            String currentDescription = descriptionInput == null ? draftDescription : descriptionInput.getValue();
            graphics.drawString(font, TitleTheme.fit(font, Component.literal(currentName.isBlank() ? tr("untitled").getString() : currentName), w - 30, true),
                    x + 15, cardY + 10 - scroll, TitleTheme.INK, false);
            int line = cardY + 27 - scroll;
            for (FormattedCharSequence text : font.split(Component.literal(currentDescription), w - 30)) {
                graphics.drawString(font, text, x + 15, line, TitleTheme.MUTED, false); line += 11;
            }
        });
        y += cardH + 12;
        bodyButton(x + 7, y, w - 14, 23, tr(existing ? "save" : "create"), () -> {
            rememberFields(); JsonObject args = new JsonObject();
            args.addProperty("name", draftName); args.addProperty("description", draftDescription);
            // An existing selection is sent as "edit" with its id; otherwise it is sent as
            // "create", and accept then selects the result by name.
            if (existing) args.addProperty("id", selectedTitle); request(existing ? "edit" : "create", args);
        }, false).active = !waiting; y += 30;
        if (existing) {
            int half = (w - 21) / 2;
            bodyButton(x + 7, y, half, 20, tr("new"), () -> { rememberFields(); newDefinition(); scroll = 0; rebuildWidgets(); }, false).active = !waiting;
            // Deleting takes two steps: the first press only arms deleteConfirm and relabels the
            // button, and the second sends "delete".
            bodyButton(x + 14 + half, y, half, 20, tr(deleteConfirm ? "confirm_delete" : "delete"), () -> {
                if (!deleteConfirm) { rememberFields(); deleteConfirm = true; rebuildWidgets(); return; }
                JsonObject args = new JsonObject(); args.addProperty("id", selectedTitle); request("delete", args); deleteConfirm = false;
            }, false).active = !waiting; y += 28;
            if (deleteConfirm) y = paragraph(tr("delete_hint"), x + 10, y, w - 20, TitleTheme.WARNING) + 6;
        }
        // The editor reserves at least 170 px, so the column does not shrink when the delete row
        // is hidden.
        return Math.max(y + 7, baseline + 170);
    }

    /**
     * Clears the selection and the drafts; newMode keeps readView from selecting the first
     * definition again.
     */
    private void newDefinition() {
        newMode = true; selectedTitle = ""; selectedTitleName = ""; selectedTitleDescription = "";
        editingTitle = ""; draftName = ""; draftDescription = ""; deleteConfirm = false;
    }

    /**
     * Shows a dash when the timestamp cannot be turned into an Instant or formatted.
     */
    private static String date(long epochMilli) {
        try { return DATE.format(Instant.ofEpochMilli(epochMilli)); }
        catch (RuntimeException ignored) { return "—"; }
    }

    /**
     * A 29-pixel green band with a one-pixel rule on top, a title line and a hint line, each
     * trimmed to the band's width.
     */
    private void heading(Component title, int x, int y, int w, Component hint) {
        paintings.add(graphics -> {
            graphics.fill(x, y - scroll, x + w, y + 29 - scroll, TitleTheme.GREEN);
            graphics.fill(x, y - scroll, x + w, y + 1 - scroll, 0xFF8E794B);
            graphics.drawString(font, TitleTheme.fit(font, title, w - 18, true), x + 9, y + 5 - scroll, TitleTheme.GOLD, false);
            graphics.drawString(font, TitleTheme.fit(font, hint, w - 18, false), x + 9, y + 17 - scroll, 0xFFB5B799, false);
        });
    }

    private void paper(int x, int y, int w, int h) {
        paintings.add(graphics -> TitleTheme.paper(graphics, x, y - scroll, w, h));
    }

    private void stripe(int x, int y, int w, int h, int color) {
        paintings.add(graphics -> graphics.fill(x, y - scroll, x + w, y + h - scroll, color));
    }

    private void label(Component text, int x, int y, int w, int color, boolean bold) {
        paintings.add(graphics -> graphics.drawString(font, TitleTheme.fit(font, text, w, bold), x, y - scroll, color, false));
    }

    /**
     * Wraps to at least 24 px and returns the y below the last line at 11 px per line; for
     * example, three lines starting at 100 return 133.
     */
    private int paragraph(Component text, int x, int y, int w, int color) {
        List<FormattedCharSequence> lines = font.split(text, Math.max(24, w)); int line = y;
        for (FormattedCharSequence wrapped : lines) {
            int drawY = line; paintings.add(graphics -> graphics.drawString(font, wrapped, x, drawY - scroll, color, false)); line += 11;
        }
        return line;
    }

    /**
     * Registered with addWidget rather than as a renderable, because render draws body widgets
     * itself inside the clip area; the box becomes read-only while waiting.
     */
    private EditBox input(int x, int y, int w, String value, int limit, Component label, Predicate<String> filter) {
        EditBox box = new EditBox(font, x, y, w, 19, label); box.setMaxLength(limit);
        if (filter != null) box.setFilter(filter); box.setValue(value); box.setTextColor(TitleTheme.LIGHT);
        box.setTextColorUneditable(0xFFADAA8E); box.setEditable(!waiting); box.setTooltip(Tooltip.create(label));
        addWidget(box); bodyWidgets.add(new BodyWidget(box, y)); return box;
    }

    /**
     * Every body button starts inactive while waiting; callers may restrict it further by
     * assigning active to the returned button.
     */
    private SealButton bodyButton(int x, int y, int w, int h, Component text, Runnable action, boolean selected) {
        SealButton button = new SealButton(x, y, w, h, text, action, selected);
        button.active = !waiting; addWidget(button); bodyWidgets.add(new BodyWidget(button, y)); return button;
    }

    /**
     * Adds 5 px of bottom padding; for example, content of 500 px in a 300 px band gives a maximum
     * scroll of 205.
     */
    private int maximumScroll() {
        return Math.max(0, contentHeight - (bodyBottom - bodyTop) + 5);
    }

    private void positionWidgets() {
        for (BodyWidget body : bodyWidgets) {
            AbstractWidget widget = body.widget();
            widget.setY(body.y() - scroll);
            // A widget is visible only when it lies wholly inside the band; a hidden one also
            // loses focus, so keystrokes cannot reach a box the user cannot see.
            widget.visible = widget.getY() >= bodyTop && widget.getY() + widget.getHeight() <= bodyBottom;
            if (!widget.visible) widget.setFocused(false);
        }
    }

    private void request(String operation, JsonObject extra) {
        // Only one operation may be pending at a time; non-managers may send only "list" and
        // "close" through this path.
        if (waiting) return;
        if (!"list".equals(operation) && !"close".equals(operation) && !canManage()) return;
        rememberFields(); JsonObject payload = new JsonObject();
        // The base payload repeats the current search, page and selection; keys in extra then
        // replace them, as with the page 0 sent by search or the selectedPlayer sent by a citizen
        // row.
        payload.addProperty("dSearch", dSearch); payload.addProperty("pSearch", pSearch);
        payload.addProperty("dPage", number(data, "dPage")); payload.addProperty("pPage", number(data, "pPage"));
        payload.addProperty("selectedPlayer", string(data, "selectedPlayer"));
        for (Map.Entry<String, JsonElement> entry : extra.entrySet()) payload.add(entry.getKey(), entry.getValue());
        // waiting is set before sending, and the rebuild that follows makes every body widget
        // inactive until a reply or the timeout.
        waiting = true; waitingTicks = 0; pendingOperation = operation;
        requestSender.accept(operation, payload); rebuildWidgets();
    }

    @Override public void tick() {
        super.tick(); ticks++;
        // After 200 ticks with no reply, waiting is dropped and a timeout notice is shown, so the
        // screen does not stay locked.
        if (waiting && ++waitingTicks >= 200) {
            waiting = false; notice = "gui.landavex.wait_timeout"; error = true; rebuildWidgets();
        }
        // Periodic refresh, skipped while a text field is being edited and on the tick that shows a
        // timeout, so that the timeout is not hidden at once behind a new request.
        else if (ticks % 100 == 0 && !waiting && !(getFocused() instanceof EditBox box && box.isFocused()))
            request("list", new JsonObject());
    }

    /**
     * Sends "close" directly rather than through request, so it goes out even while waiting and
     * without manage rights.
     */
    @Override public void onClose() { requestSender.accept("close", new JsonObject()); super.onClose(); }

    @Override
    public void resize(Minecraft minecraft, int newWidth, int newHeight) {
        // Saves typed text first, because the resize lays the screen out again with new edit
        // boxes.
        rememberFields(); super.resize(minecraft, newWidth, newHeight);
    }

    @Override public boolean isPauseScreen() { return false; }

    /**
     * Left empty because render paints its own tinted backdrop.
     */
    @Override public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        g.fill(0, 0, width, height, 0xCF111B17);
        // The diagonal hatch lines start one screen height to the left, so their slant still
        // reaches the left edge.
        for (int x = -height; x < width; x += 64)
            for (int i = 0; i < height; i += 8) g.fill(x + i / 2, i, x + i / 2 + 1, i + 8, 0x0C8F9D68);
        TitleTheme.frame(g, px, py, pw, ph);
        TitleTheme.seal(g, px + 30, py + (compact() ? 17 : 23), 1, true);
        g.drawString(font, TitleTheme.fit(font, getTitle(), pw - 87, true), px + 51, py + 13, TitleTheme.GOLD, false);
        if (!compact()) {
            g.drawString(font, TitleTheme.fit(font, tr(canManage() ? "governor_subtitle" : "public_subtitle"), pw - 76, false),
                    px + 51, py + 29, 0xFFBABC9C, false);
        }

        // Clips the body so that scrolled shapes and widgets cannot draw over the header or
        // footer.
        g.enableScissor(px + 15, bodyTop, px + pw - 14, bodyBottom);
        for (Consumer<GuiGraphics> painting : paintings) painting.accept(g);
        // Repositions body widgets on every frame, so they follow any scroll change before they
        // are drawn.
        positionWidgets();
        for (BodyWidget body : bodyWidgets)
            if (body.widget().visible) body.widget().render(g, mouseX, mouseY, partialTick);
        g.disableScissor();

        int maxScroll = maximumScroll();
        if (maxScroll > 0) {
            // Thumb height follows the visible share of the content with a 12 px minimum; for
            // example, a 300 px track over 600 px of content gives a 150 px thumb.
            int trackH = bodyBottom - bodyTop, thumbH = Math.max(12, trackH * trackH / Math.max(1, contentHeight));
            int thumbY = bodyTop + (trackH - thumbH) * scroll / maxScroll;
            g.fill(px + pw - 11, bodyTop, px + pw - 9, bodyBottom, 0xFF425341);
            g.fill(px + pw - 12, thumbY, px + pw - 9, thumbY + thumbH, TitleTheme.GOLD);
        }

        g.fill(px + 16, bodyBottom + 5, px + pw - 16, bodyBottom + 6, 0xFF8B794C);
        // The footer shows the waiting text first, then any notice, and otherwise the viewer's
        // role with the manager's name.
        Component footer = waiting ? tr("waiting") : !notice.isBlank() ? Component.translatable(notice)
                : tr(canManage() ? "manager" : "read_only", string(data, "managerName"));
        int footerY = compact() ? py + ph - 24 : py + ph - 34;
        g.drawString(font, TitleTheme.fit(font, footer, pw - 119, false), px + 17, footerY,
                error ? TitleTheme.WARNING : 0xFFCECCAC, false);
        if (!compact()) {
            g.drawString(font, TitleTheme.fit(font, tr("physical_hint"), pw - 119, false), px + 17, py + ph - 20,
                    0xFF8FA48B, false);
        }
        // Draws only the renderables, meaning the tabs and the close button; body widgets were
        // drawn above.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        if (mouseX >= px && mouseX < px + pw && mouseY >= bodyTop && mouseY < bodyBottom) {
            // Each scroll notch moves 28 px, and only when the pointer is over the body band.
            scroll = Math.clamp(scroll - (int) (vertical * 28), 0, maximumScroll());
            positionWidgets(); return true;
        }
        return super.mouseScrolled(mouseX, mouseY, horizontal, vertical);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // A click outside the band clears focus from every body widget, so typing cannot go to a
        // field that has scrolled away.
        if (mouseY < bodyTop || mouseY >= bodyBottom)
            for (BodyWidget body : bodyWidgets) body.widget().setFocused(false);
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * y is the layout position before scrolling; positionWidgets subtracts scroll from it.
     */
    private record BodyWidget(AbstractWidget widget, int y) {}

    /**
     * A themed button whose selected flag is fixed at construction; because init rebuilds every
     * button, a change of selection shows up on the next layout.
     */
    private final class SealButton extends AbstractButton {
        private final Runnable press; private final boolean selected;
        SealButton(int x, int y, int width, int height, Component message, Runnable press, boolean selected) {
            super(x, y, width, height, message); this.press = press; this.selected = selected; setTooltip(Tooltip.create(message));
        }
        /**
         * Checks active again, so a disabled button runs nothing even if it is pressed from the
         * keyboard.
         */
        @Override public void onPress() { if (active) press.run(); }
        @Override protected void updateWidgetNarration(NarrationElementOutput output) { defaultButtonNarrationText(output); }
        /**
         * The border brightens on hover or focus only while active; the fill shows inactive, then
         * selected, then hovered, and the label is trimmed to fit and centred.
         */
        @Override protected void renderWidget(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            boolean hot = active && isHoveredOrFocused(); int x = getX(), y = getY(), w = getWidth(), h = getHeight();
            g.fill(x, y, x + w, y + h, hot ? 0xFFF0D08B : selected ? TitleTheme.GOLD : 0xFF958052);
            g.fill(x + 1, y + 1, x + w - 1, y + h - 1, !active ? 0xFF455043 : selected ? 0xFF486044 : hot ? 0xFF3C5642 : TitleTheme.GREEN);
            g.fill(x + 2, y + 2, x + w - 2, y + 3, selected ? 0xFF899262 : 0xFF4C6349);
            if (selected) g.fill(x + 3, y + h - 3, x + w - 3, y + h - 2, 0xFFA18D51);
            Component text = TitleTheme.fit(font, getMessage(), w - 10, true);
            g.drawString(font, text, x + (w - font.width(text)) / 2, y + (h - 8) / 2, active ? TitleTheme.LIGHT : 0xFF9B9B80, false);
        }
    }
}
