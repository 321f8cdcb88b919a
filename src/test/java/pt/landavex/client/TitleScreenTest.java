/*
 * Drives the registry screen as the local client: opening it at a desk, reading citizens, the
 * steward's catalogue and honours tabs, two-step deletion, permission checks, periodic refresh,
 * request timeouts, the ways a session ends, and narrow layouts. Tests act with console lines that
 * type, click, scroll and tick, and read the "screen" dump. Some write the ledger straight through
 * TitleData.replace, or send a raw TitlePackets.Action and then run the queued server work with
 * Console.runQueued, so that a request and its answer can be pulled apart.
 */
package pt.landavex.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractButton;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

import pt.landavex.HostTest;
import pt.landavex.data.TitleData;
import pt.landavex.domain.TitleLedger;
import pt.landavex.network.TitlePackets;
import standin.Console;

class TitleScreenTest extends HostTest {
    /**
     * The desk that open() places stands at this spot, in front of Alice at 2 64 0.
     */
    private static final String USE = "use Alice 2 64 -2";
    /**
     * The message a player gets when the server ends or refuses a station session.
     */
    private static final String STATION = "[Alice] Stand at a complete Royal Seal Desk to use the registry.";

    /** The scene's lines, then Alice (an op, the local player) places a desk before her and uses it. */
    private String open(String... scene) {
        run(scene);
        return run("Alice /titles desk", "tp Alice 2 64 0 north", "place Alice 2 64 -2", USE, "screen");
    }

    /** Titles the steward defined on earlier visits. */
    private TitleLedger define(String... names) {
        TitleData data = TitleData.get(host.server());
        TitleLedger ledger = data.ledger();
        // createDefinition hands back a new ledger, so each title builds on the previous result,
        // and nothing is stored until replace.
        for (String name : names) ledger = ledger.createDefinition(UUID.randomUUID(), name, "The " + name);
        data.replace(ledger);
        return ledger;
    }

    private TitleLedger ledger() {
        return TitleData.get(host.server()).ledger();
    }

    /** Scrolls down to the pager on page 1 of 2 and presses its ›, the last › shown. */
    private String nextPage() {
        String shown = run("scroll -10", "screen");
        assertTrue(shown.contains("Page 1 of 2"), shown);
        // Counts "button [›]" in the dump: with two such buttons, the command is "click › 2", the
        // pager's arrow.
        return run("click › " + (shown.split("button \\[›]", -1).length - 1), "screen");
    }

    @Test
    void othersReadTheRegistryAndChooseCitizensThroughTheServer() {
        // With the chronicles companion, citizens without a profile show "No public profile".
        start("cronicasrp");
        String shown = open("join Alice op", "join Bob", "join Carol", "profile Carol Lady Carol", "join P1", "join P2", "join P3",
                "join P4", "join P5", "join P6", "/titles steward Bob");
        assertTrue(shown.contains("button [Registry]") && !shown.contains("button [Honours]") && !shown.contains("button [Catalogue]"), shown);
        assertTrue(shown.contains("Read only. Keeper of the registry: Bob") && shown.contains("9 on record"), shown);
        assertTrue(shown.contains("No public profile") && shown.contains("Online"), shown);

        long now = System.currentTimeMillis();
        UUID knight = UUID.randomUUID();
        // Carol gets Knight for 30 days from now, written straight into the ledger, so the screen
        // learns of it only through a new request.
        TitleData.get(host.server()).replace(ledger().createDefinition(knight, "Knight", "A sworn knight")
                .grant(ServerPlayer.offlineId("Carol"), knight, 30, now, UUID.randomUUID()));
        // The expiry is shown in UTC to the minute: now plus 30 days of 86,400,000 ms each.
        String expires = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneOffset.UTC).format(Instant.ofEpochMilli(now + 30 * 86_400_000L));
        // The search finds Carol alone, › selects her, and after she leaves a new Find reports her
        // Offline.
        shown = run("type Search citizens carol", "click Find", "click ›", "leave Carol", "click Find", "screen");
        assertTrue(shown.contains("1 on record") && shown.contains("Titles held: 1") && shown.contains("Offline"), shown);
        assertTrue(shown.contains("Knight") && shown.contains("Expires " + expires + " UTC"), shown);

        // An empty search lists all nine; the second page holds P6 but not P5.
        run("type Search citizens", "click Find");
        shown = nextPage();
        assertTrue(shown.contains("Page 2 of 2") && shown.contains("P6") && !shown.contains("P5"), shown);
    }

    @Test
    void stewardCreatesEditsSearchesAndPagesTheCatalogue() {
        open("join Alice op", "/titles steward Alice");
        // A fresh catalogue form shows the placeholder Untitled, and typing a name replaces it.
        assertTrue(run("click Catalogue", "screen").contains("Untitled"));
        String shown = run("type Name Knight", "type Description A sworn knight", "screen");
        assertFalse(shown.contains("Untitled"), shown);
        shown = run("click Create", "screen");
        // After Create the form turns into Edit Title for the saved entry.
        assertTrue(shown.contains("Title saved.") && shown.contains("Edit Title") && shown.contains("button [Knight]"), shown);

        // Eight more titles go straight into the ledger, nine in all, and Find reloads the list
        // from the server.
        define("Baron", "Count", "Duke", "Earl", "Herald", "Marquess", "Squire", "Viscount");
        shown = run("click Find", "click Baron", "screen");
        assertTrue(shown.contains("Titles defined: 9") && shown.contains("field [Name] = \"Baron\""), shown);
        // Save renames the selected Baron in the stored ledger.
        run("type Name Grand Baron", "click Save");
        assertTrue(ledger().definitions().values().stream().anyMatch(title -> title.name().equals("Grand Baron")));

        // KNIGHT clashes with Knight, so the name check ignores case.
        shown = run("click New", "type Name KNIGHT", "click Create", "screen");
        assertTrue(shown.contains("A title with that name already exists."), shown);
        assertEquals(9, ledger().definitions().size());

        // The count shows matches only: "kn" matches Knight alone.
        shown = run("type Search titles kn", "click Find", "screen");
        assertTrue(shown.contains("Titles defined: 1") && shown.contains("button [Knight]") && !shown.contains("button [Duke]"), shown);
        // With the search cleared, the nine titles need a second page.
        run("type Search titles", "click Find");
        assertTrue(nextPage().contains("Page 2 of 2"));
    }

    @Test
    void deleteWantsASecondPressAndATitleNobodyHolds() {
        run("join Alice op", "join Bob", "/titles steward Alice");
        TitleLedger ledger = define("Baron", "Knight");
        UUID knight = ledger.definitions().values().stream().filter(title -> title.name().equals("Knight")).findFirst().orElseThrow().id();
        // Bob holds Knight before the screen opens, so Knight cannot be deleted.
        TitleData.get(host.server()).replace(ledger.grant(ServerPlayer.offlineId("Bob"), knight, 0, System.currentTimeMillis(), UUID.randomUUID()));
        open();
        // Delete only arms the button; the typed name is kept in the field but not saved.
        String shown = run("click Catalogue", "click Knight", "type Name Sir Knight", "click Delete", "screen");
        assertTrue(shown.contains("button [Confirm delete]") && shown.contains("Press again to delete"), shown);
        assertTrue(shown.contains("field [Name] = \"Sir Knight\""), shown);
        // Nothing is deleted until the second press.
        assertEquals(2, ledger().definitions().size());
        shown = run("click Confirm delete", "screen");
        // Knight is still held, so even the confirmed delete is refused.
        assertTrue(shown.contains("This title is still held and cannot be deleted."), shown);
        // Baron is held by nobody, so two presses remove it.
        shown = run("click Baron", "click Delete", "click Confirm delete", "screen");
        assertTrue(shown.contains("Title deleted.") && !shown.contains("button [Baron]"), shown);
        assertEquals(1, ledger().definitions().size());
    }

    @Test
    void stewardGrantsAndRevokesHonoursAndTheHolderIsTold() {
        run("join Alice op", "join Bob", "/titles steward Alice");
        define("Baron", "Knight");
        open();
        // › selects Bob and the title list, showing Baron, is switched to Knight; the lifetime
        // grant tells Bob in chat.
        String shown = run("click Honours", "click ›", "click Baron ▾", "click Knight", "click Grant", "scroll -10", "screen");
        assertTrue(shown.contains("[Bob] Royal Honours: You have been granted the title Knight."), shown);
        assertTrue(shown.contains("Title granted.") && shown.contains("Held for life"), shown);
        // A temporary grant of 30 days takes the place of the lifetime one.
        shown = run("scroll 10", "click Temporary", "type Days 30", "click Grant", "scroll -10", "screen");
        assertTrue(shown.contains("Expires ") && !shown.contains("Held for life"), shown);
        shown = run("click Revoke", "screen");
        assertTrue(shown.contains("[Bob] Royal Honours: Your title Knight has been revoked.") && shown.contains("Title revoked."), shown);
        // After one revoke no grant is left, so the second grant replaced the first rather than
        // adding to it.
        assertTrue(ledger().grants().isEmpty());
    }

    @Test
    void aDayCountOutsideOneTo365IsRefusedBeforeSending() {
        run("join Alice op", "join Bob", "/titles steward Alice");
        define("Knight");
        open();
        run("click Honours", "click ›", "click Temporary");
        for (String days : new String[] {"0", "366"}) {
            String shown = run("type Days " + days, "click Grant", "screen");
            // Both 0 and 366 are refused on the screen, and no "Awaiting" status shows, so nothing
            // was sent.
            assertTrue(shown.contains("Enter a number of days from 1 to 365.") && !shown.contains("Awaiting"), shown);
        }
        assertTrue(ledger().grants().isEmpty());
    }

    @Test
    void othersCannotChangeTheLedgerEvenByHand() {
        open("join Alice op", "join Bob", "/titles steward Bob");
        // Bob keeps the registry, yet Alice's client sends a create action by hand; running the
        // queue lets the server answer it.
        PacketDistributor.sendToServer(new TitlePackets.Action("create", "{\"name\":\"Knight\",\"description\":\"\"}"));
        Console.runQueued();
        String shown = run("screen");
        assertTrue(shown.contains("Only the keeper of the registry may do this."), shown);
        // The refused create leaves the catalogue empty.
        assertTrue(ledger().definitions().isEmpty());
    }

    @Test
    void theScreenRefreshesEveryHundredTicks() {
        open("join Alice op", "join Bob", "/titles steward Alice");
        // The keeper changes while Alice's screen is open.
        run("/titles steward Bob");
        // After 99 ticks the screen still shows the old rights; the hundredth tick refreshes them.
        assertTrue(run("tick 99", "screen").contains("button [Catalogue]"));
        String shown = run("tick", "screen");
        assertTrue(shown.contains("Read only. Keeper of the registry: Bob") && !shown.contains("button [Catalogue]"), shown);
    }

    @Test
    void aRequestLeftUnansweredForTwoHundredTicksTimesOut() {
        open("join Alice op");
        Minecraft client = Minecraft.getInstance();
        // The server is busy: the answer waits in the queue while the client ticks on.
        find().onPress();
        for (int tick = 0; tick < 199; tick++) client.tick();
        // The button stays inactive while the request waits.
        assertFalse(find().active);
        client.tick();
        // The two-hundredth tick gives up on the request and frees the button again.
        assertTrue(find().active);
        String shown = run("screen");
        assertTrue(shown.contains("The registry did not answer. Try again."), shown);
    }

    private static AbstractButton find() {
        // Finds the Find button by its label among the screen's widgets and throws if none is
        // shown.
        return (AbstractButton) Minecraft.getInstance().screen.children().stream()
                .filter(widget -> widget.getMessage().getString().equals("Find")).findFirst().orElseThrow();
    }

    @Test
    void escapeAndCloseEndTheSession() {
        open("join Alice op");
        for (String end : new String[] {"esc", "click Close"}) {
            // The desk is used again each round, so each way of ending starts from an open screen.
            run(USE, end);
            assertNull(Minecraft.getInstance().screen, end);
            // After closing, a list request is refused with the station message and opens no
            // screen.
            PacketDistributor.sendToServer(new TitlePackets.Action("list", "{}"));
            Console.runQueued();
            assertTrue(Console.take().contains(STATION), end);
            assertNull(Minecraft.getInstance().screen, end);
        }
    }

    @Test
    void walkingAwayTimeAndABrokenDeskCloseTheScreen() {
        open("join Alice op");
        // Standing at 2 64 8, ten blocks from the desk, ends the session within 100 ticks.
        assertClosed(run("tp Alice 2 64 8", "tick 100"));
        run("tp Alice 2 64 0", USE);
        // Near the desk, 5999 ticks keep the screen open and the next tick closes it.
        assertFalse(run("tick 5999").contains(STATION));
        assertNotNull(Minecraft.getInstance().screen);
        assertClosed(run("tick"));
        // Breaking the desk does not close the screen at once; within 100 ticks it does.
        run(USE, "break Alice 2 64 -2");
        assertNotNull(Minecraft.getInstance().screen);
        assertClosed(run("tick 100"));
    }

    private static void assertClosed(String output) {
        // Both the message and a closed screen are required.
        assertTrue(output.contains(STATION), output);
        assertNull(Minecraft.getInstance().screen, output);
    }

    @Test
    void aNarrowWindowFoldsThePickers() {
        run("join Alice op", "join Bob", "/titles steward Alice");
        define("Knight");
        open();
        // At 500 by 400 the citizen picker folds into a button naming the current choice.
        String shown = run("resize 500 400", "screen");
        assertTrue(shown.contains("button [+ Alice]") && !shown.contains("field [Search citizens]"), shown);
        // Pressing that button unfolds the search field.
        assertTrue(run("click + Alice", "screen").contains("field [Search citizens]"));
        shown = run("click ›", "screen");
        // › moves the choice to Bob and folds the picker again.
        assertTrue(shown.contains("button [+ Bob]") && !shown.contains("field [Search citizens]"), shown);
        shown = run("click Catalogue", "screen");
        assertTrue(shown.contains("button [+ Knight]") && !shown.contains("field [Search titles]"), shown);
        // The title picker on the Catalogue tab folds and unfolds the same way.
        assertTrue(run("click + Knight", "screen").contains("field [Search titles]"));
    }
}
