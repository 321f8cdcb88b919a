/*
 * Checks the registry with each optional companion loaded and with none: who keeps the registry,
 * how citizens are named and whether they may receive titles, where grant, revoke and expiry
 * notices go, and what the API returns. Tests start the host with a companion id, have the steward
 * define Knight at the desk and select Bob, then read chat lines, notification lines, the screen
 * dump and the API's JSON.
 */
package pt.landavex.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import pt.landavex.HostTest;
import pt.landavex.api.TitlesApi;
import pt.landavex.data.TitleData;
import pt.landavex.domain.TitleLedger;
import pt.realmcouncil.CouncilData;
import pt.realmcouncil.domain.CouncilState;
import standin.Console;

class CompanionsTest extends HostTest {
    /**
     * The catalogue steps that define Knight, then the switch to Honours for granting.
     */
    private static final String[] KNIGHT = {"click Catalogue", "type Name Knight", "type Description A sworn knight", "click Create", "click Honours"};
    /**
     * Ledger records are keyed by offline ids made from the name.
     */
    private static final UUID BOB = ServerPlayer.offlineId("Bob");
    private static final String GRANTED = "Royal Honours: You have been granted the title Knight.";

    /** Alice, the steward, opens the desk, defines Knight and selects Bob. */
    private String stewardSelectsBob(String... first) {
        run("join Alice op", "join Bob");
        // The extra lines run before the steward is named, so profiles set there are already in
        // place when the keeper is shown.
        run(first);
        run("/titles steward Alice");
        run(DESK);
        run(KNIGHT);
        // › selects Bob in the honours tab.
        return run("click ›", "screen");
    }

    /** Replaces Bob's Knight with one granted two days ago for a day. */
    private void expireBobsKnight() {
        TitleData data = TitleData.get(host.server());
        // The first definition key is taken as Knight, the only title these tests define.
        UUID knight = data.ledger().definitions().keySet().iterator().next();
        // A one-day grant dated two days back expired about one day ago.
        data.replace(data.ledger().grant(BOB, knight, 1, System.currentTimeMillis() - 2 * TitleLedger.DAY_MILLIS, UUID.randomUUID()));
    }

    @Test
    void withoutCompanionsAccountNamesAreEligibleAndTheStewardsNoticesGoToChat() {
        String screen = stewardSelectsBob();
        // Without companions the keeper is shown by account name, and no citizen is marked as
        // lacking a profile.
        assertTrue(screen.contains("Keeper of the registry: Alice") && !screen.contains("No public profile"), screen);
        assertTrue(run("click Grant").contains("[Bob] " + GRANTED));
    }

    @Test
    void chroniclesNamesCitizensByTheirCharacterAndRefusesThoseWithoutOne() {
        start("cronicasrp");
        // With chronicles, Alice's character name is set before she becomes steward and is shown
        // as the keeper.
        String screen = stewardSelectsBob("profile Alice Lady Alicia");
        assertTrue(screen.contains("Keeper of the registry: Lady Alicia"), screen);
        // Bob has no profile, so Grant is inactive for him.
        assertTrue(screen.contains("No public profile") && screen.contains("button [Grant] (inactive)"), screen);
        assertTrue(screen.contains("This citizen has no public profile and cannot receive titles."), screen);
        // The citizen record stores him with his account name and not eligible.
        assertEquals(new TitleLedger.Citizen(BOB, "Bob", false), TitleData.get(host.server()).ledger().citizens().get(BOB));
        // Bob off the page: the screen lets the grant through and the server refuses it.
        String refused = run("type Search citizens Lady", "click Find", "click Grant", "screen");
        // The server's refusal names the missing profile.
        assertTrue(refused.contains("This citizen has no public profile") && !refused.contains("Keeper of the registry"), refused);
        // Once Bob has a profile, clearing the search brings him back and the grant goes through,
        // shown under his character name.
        String granted = run("profile Bob Sir Robert", "type Search citizens", "click Find", "click Grant", "screen");
        assertTrue(granted.contains("[Bob] " + GRANTED) && granted.contains("Sir Robert"), granted);
    }

    @Test
    void councilGovernorKeepsTheRegistryAndOthersReadIt() {
        start("realmcouncil");
        // With the council companion the steward command is refused: the governor keeps the
        // registry.
        assertTrue(run("join Alice op", "join Bob", "/titles steward Alice").contains("[console] failure: Realm Council is present"));
        run("governor Alice");
        run(DESK);
        String own = run("screen");
        assertTrue(own.contains("Keeper of the registry: Alice") && own.contains("button [Catalogue]"), own);
        // When the governor changes, the next screen action shows Alice's view as read only.
        String other = run("governor Bob", "click ›", "screen");
        assertTrue(other.contains("Read only. Keeper of the registry: Bob") && !other.contains("button [Catalogue]"), other);
    }

    @Test
    void councilWithoutARunningMandateOrReadableDataLeavesNobodyInCharge() {
        start("realmcouncil");
        run("join Alice op", "governor Alice 0");
        run(DESK);
        // With no running mandate the keeper line stays empty.
        assertTrue(run("screen").contains("Read only. Keeper of the registry: \n"));
        long now = System.currentTimeMillis();
        CouncilData council = CouncilData.get(host.server());
        // A mandate that begins in one minute and ends in two is not yet running.
        council.state.mandate = new CouncilState.Mandate(ServerPlayer.offlineId("Alice"), "Alice", now + 60_000, now + 120_000, now);
        String early = run("click ◆", "screen");
        assertTrue(early.contains("Read only. Keeper of the registry: \n") && !early.contains("button [Catalogue]"), early);
        // A null council state makes the office unreachable rather than leaving the keeper empty.
        council.state = null;
        assertTrue(run("click ◆", "screen").contains("The governor's office cannot be reached."));
    }

    @Test
    void notificationsCarryGrantRevokeAndExpiryNotices() {
        start("realmnotifications");
        stewardSelectsBob();
        // Grant, then scroll to Revoke; the expiry notice comes on the tick after the expired
        // grant is written.
        String notices = run("click Grant", "scroll -5", "click Revoke");
        expireBobsKnight();
        notices += run("tick");
        assertTrue(notices.contains("[Bob notification, info] " + GRANTED), notices);
        assertTrue(notices.contains("[Bob notification, info] Royal Honours: Your title Knight has been revoked."), notices);
        assertTrue(notices.contains("[Bob notification, info] Royal Honours: Your title Knight has expired."), notices);
        // With notifications loaded, no notice went to Bob's chat.
        assertFalse(notices.contains("[Bob] "), notices);
    }

    @Test
    void refusedNotificationFallsBackToChat() {
        start("realmnotifications");
        run("join Alice", "join Bob");
        ServerPlayer bob = host.server().getPlayerList().getPlayerByName("Bob");
        // Bob leaves, yet his old player object is still used to send.
        run("leave Bob");
        NotificationsBridge.send(bob, "notification.landavex.expired", "Knight");
        // The refused notice becomes exactly one chat line.
        assertEquals("[Bob] Royal Honours: Your title Knight has expired.\n", Console.take());
    }

    @Test
    void apiListsActiveTitlesOnTheServerThreadOnly() {
        stewardSelectsBob();
        run("click Grant");
        // The api line prints Bob's active titles as a JSON array.
        var titles = JsonParser.parseString(run("api Bob")).getAsJsonArray();
        assertEquals(1, titles.size());
        var knight = titles.get(0).getAsJsonObject();
        assertEquals("Knight", knight.get("name").getAsString());
        assertEquals("A sworn knight", knight.get("description").getAsString());
        // A grant made without Temporary reports expiresAt as 0.
        assertEquals(0, knight.get("expiresAt").getAsLong());
        // The grant's id leads back to Knight's title id in the stored ledger.
        assertEquals(TitleData.get(host.server()).ledger().grants().get(UUID.fromString(knight.get("id").getAsString())).titleId().toString(),
                knight.get("titleId").getAsString());
        assertTrue(knight.get("grantedAt").getAsLong() > 0);
        expireBobsKnight();
        // Expired grants are left out of the list.
        assertEquals("[]\n", run("api Bob"));
        // A null player id is refused.
        assertThrows(IllegalStateException.class, () -> TitlesApi.activeTitlesJson(host.server(), null));
        // Called off the server thread, the failure arrives wrapped in ExecutionException with
        // IllegalStateException as its cause.
        var elsewhere = assertThrows(ExecutionException.class, () -> CompletableFuture.supplyAsync(() -> TitlesApi.activeTitlesJson(host.server(), BOB)).get());
        assertInstanceOf(IllegalStateException.class, elsewhere.getCause());
    }
}
