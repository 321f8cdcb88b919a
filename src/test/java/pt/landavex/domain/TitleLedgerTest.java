package pt.landavex.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static pt.landavex.domain.TitleLedger.DAY_MILLIS;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

import pt.landavex.domain.TitleLedger.Citizen;
import pt.landavex.domain.TitleLedger.Definition;
import pt.landavex.domain.TitleLedger.Grant;

class TitleLedgerTest {
    private static final UUID ALICE = id(1), BOB = id(2), KNIGHT = id(3);

    private static UUID id(long n) {
        return new UUID(7, n);
    }

    private static void fails(String code, Executable change) {
        assertEquals(code, assertThrows(DomainException.class, change).code());
    }

    /** Alice may hold titles, Bob may not; one title, Knight. */
    private static TitleLedger ledger() {
        return new TitleLedger().observeCitizen(ALICE, "Alice", true).observeCitizen(BOB, "Bob", false)
                .createDefinition(KNIGHT, "Knight", "");
    }

    @Test
    void textIsTrimmedBoundedAndFreeOfCodesAndInvisibleCharacters() {
        TitleLedger ledger = new TitleLedger();
        for (String name : List.of(" Duke", "Duke ", "D".repeat(49), "\u00A7cDuke", "Du\u0007ke", "Du\u200Bke",
                "Du\u2028ke", "Du\u2029ke", "Du\uD800ke", " ", ""))
            fails("invalid_name", () -> ledger.createDefinition(id(9), name, ""));
        fails("invalid_description", () -> ledger.createDefinition(id(9), "Duke", "d".repeat(257)));
        fails("invalid_player_name", () -> ledger.observeCitizen(id(9), "p".repeat(65), true));
        fails("invalid_player_name", () -> ledger.observeCitizen(id(9), "", true));
        String crowned = "D".repeat(46) + "\uD83D\uDC51";
        assertEquals(crowned, ledger.createDefinition(id(9), crowned, "d".repeat(256)).definitions().get(id(9)).name());
    }

    @Test
    void idsAndNamesAreUniqueIgnoringCase() {
        TitleLedger ledger = ledger().createDefinition(id(4), "Duke", "").grant(ALICE, KNIGHT, 0, 0, id(10));
        fails("duplicate_definition", () -> ledger.createDefinition(KNIGHT, "Baron", ""));
        fails("duplicate_name", () -> ledger.createDefinition(id(5), "kNIGHT", ""));
        fails("duplicate_name", () -> ledger.editDefinition(id(4), "KNIGHT", ""));
        fails("duplicate_grant", () -> ledger.grant(ALICE, id(4), 0, 0, id(10)));
        fails("duplicate_citizen", () -> new TitleLedger(List.of(), List.of(),
                List.of(new Citizen(ALICE, "Alice", true), new Citizen(ALICE, "Alicia", true))));
        assertEquals("KNIGHT", ledger.editDefinition(KNIGHT, "KNIGHT", "").definitions().get(KNIGHT).name());
    }

    @Test
    void definitionsCitizensAndGrantsAreCapped() {
        List<Definition> titles = IntStream.range(0, 256).mapToObj(n -> new Definition(id(n), "T" + n, "")).toList();
        TitleLedger catalogue = new TitleLedger(titles, List.of(), List.of());
        fails("definition_limit", () -> catalogue.createDefinition(id(-1), "More", ""));
        List<Definition> tooMany = new ArrayList<>(titles);
        tooMany.add(new Definition(id(-1), "More", ""));
        fails("definition_limit", () -> new TitleLedger(tooMany, List.of(), List.of()));

        List<Citizen> people = new ArrayList<>(IntStream.range(0, 100_000).mapToObj(n -> new Citizen(id(n), "C" + n, true)).toList());
        TitleLedger crowded = new TitleLedger(List.of(), List.of(), people);
        fails("citizen_limit", () -> crowded.observeCitizen(id(-1), "New", true));
        assertFalse(crowded.observeCitizen(id(0), "C0", false).citizens().get(id(0)).eligible());
        // 6250 owners with 16 permanent titles each fill the ledger's 100000 grants.
        List<Grant> grants = new ArrayList<>(IntStream.range(0, 100_000)
                .mapToObj(n -> new Grant(id(n), id(n / 16), id(n % 16), 0, 0)).toList());
        TitleLedger busy = new TitleLedger(titles.subList(0, 16), grants, people.subList(0, 6251));
        fails("grant_limit", () -> busy.grant(id(6250), KNIGHT, 0, 0, id(-1)));
        grants.add(new Grant(id(-1), id(6250), KNIGHT, 0, 0));
        fails("grant_limit", () -> new TitleLedger(titles.subList(0, 16), grants, people.subList(0, 6251)));
        people.add(new Citizen(id(-1), "New", true));
        fails("citizen_limit", () -> new TitleLedger(List.of(), List.of(), people));
    }

    @Test
    void grantsLastWholeDaysOrForeverAndReplaceTheEarlierGrant() {
        TitleLedger ledger = ledger();
        assertEquals(0L, ledger.grant(ALICE, KNIGHT, 0, 5, id(10)).grants().get(id(10)).expiresAt());
        assertEquals(5 + DAY_MILLIS, ledger.grant(ALICE, KNIGHT, 1, 5, id(10)).grants().get(id(10)).expiresAt());
        assertEquals(5 + 365 * DAY_MILLIS, ledger.grant(ALICE, KNIGHT, 365, 5, id(10)).grants().get(id(10)).expiresAt());
        fails("invalid_days", () -> ledger.grant(ALICE, KNIGHT, -1, 5, id(10)));
        fails("invalid_days", () -> ledger.grant(ALICE, KNIGHT, 366, 5, id(10)));
        fails("invalid_expiry", () -> ledger.grant(ALICE, KNIGHT, 1, Long.MAX_VALUE - DAY_MILLIS + 1, id(10)));
        fails("ineligible_player", () -> ledger.grant(BOB, KNIGHT, 0, 5, id(10)));
        TitleLedger regranted = ledger.grant(ALICE, KNIGHT, 1, 5, id(10)).grant(ALICE, KNIGHT, 0, 6, id(11));
        assertEquals(Set.of(id(11)), regranted.grants().keySet());
    }

    @Test
    void anOwnerHoldsSixteenTitlesAndMayBeRegrantedAtTheCap() {
        TitleLedger ledger = ledger();
        for (int n = 0; n < 17; n++) ledger = ledger.createDefinition(id(100 + n), "T" + n, "");
        for (int n = 0; n < 16; n++) ledger = ledger.grant(ALICE, id(100 + n), 0, 0, id(200 + n));
        TitleLedger full = ledger;
        fails("owner_grant_limit", () -> full.grant(ALICE, id(116), 0, 0, id(300)));
        TitleLedger regranted = full.grant(ALICE, id(100), 3, 0, id(300));
        assertEquals(16, regranted.activeGrants(ALICE, 0).size());
        assertEquals(3 * DAY_MILLIS, regranted.grants().get(id(300)).expiresAt());
    }

    @Test
    void aGrantEndsAtItsExpiryAndCanNoLongerBeRevoked() {
        TitleLedger ledger = ledger().grant(ALICE, KNIGHT, 1, 0, id(10));
        assertEquals(1, ledger.activeGrants(ALICE, DAY_MILLIS - 1).size());
        assertEquals(List.of(), ledger.activeGrants(ALICE, DAY_MILLIS));
        assertEquals(Map.of(), ledger.revoke(id(10), DAY_MILLIS - 1).grants());
        fails("stale_grant", () -> ledger.revoke(id(10), DAY_MILLIS));
        fails("stale_grant", () -> ledger.revoke(id(11), 0));
        assertSame(ledger, ledger.purgeExpired(DAY_MILLIS - 1));
        assertEquals(Map.of(), ledger.purgeExpired(DAY_MILLIS).grants());
    }

    @Test
    void onlyAnActiveGrantBlocksDeletingItsTitle() {
        TitleLedger ledger = ledger().grant(ALICE, KNIGHT, 1, 0, id(10));
        fails("definition_in_use", () -> ledger.deleteDefinition(KNIGHT, DAY_MILLIS - 1));
        TitleLedger deleted = ledger.deleteDefinition(KNIGHT, DAY_MILLIS);
        assertEquals(Map.of(), deleted.definitions());
        assertEquals(Map.of(), deleted.grants());
    }
}
