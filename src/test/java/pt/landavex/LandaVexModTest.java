/*
 * Checks the mod's wiring from loading to login: what it registers, what the /titles desk and
 * steward subcommands do for ops, others and the console, and what joining and leaving change on
 * the server. Each test feeds console lines through the host, reads what they printed, and then
 * looks straight at server state through TitleData and TitleService. Lines that start with a
 * player name run as that player, and bare lines run as the console.
 */
package pt.landavex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

import pt.landavex.block.BlockRegistry;
import pt.landavex.data.TitleData;
import pt.landavex.service.TitleService;
import standin.ConsoleHost;

class LandaVexModTest extends HostTest {
    @Test
    void loadingRegistersTheDeskTabPayloadsAndCommand() {
        start();
        // start() runs with no companions, so the load report lists only what this mod registers.
        String loaded = ConsoleHost.loadReport();
        assertTrue(loaded.contains("block landavex:royal_seal_desk"), loaded);
        assertTrue(loaded.contains("item landavex:royal_seal_desk"), loaded);
        assertTrue(loaded.contains("creative tab landavex:realm_titles \"Realm Titles\" icon 1 Royal Seal Desk: [1 Royal Seal Desk]"), loaded);
        assertTrue(loaded.contains("payload landavex:action to server") && loaded.contains("payload landavex:snapshot to client"), loaded);
        // A second host opened on the same world folder answers a bare /titles with the hint to
        // visit a desk.
        assertTrue(ConsoleHost.start(world).run("/titles").contains("[console] Visit a Royal Seal Desk"));
    }

    @Test
    void deskCommandGivesOpsADeskAndRefusesOthers() {
        String output = run("join Alice op", "join Bob", "Alice /titles desk", "Bob /titles desk", "/titles desk", "inv Alice", "inv Bob");
        // Bob joined without op, so the subcommand is hidden from him and reported as unknown.
        assertTrue(output.contains("[Bob] failure: Unknown or incomplete command"), output);
        assertTrue(output.contains("[console] failure: A player is required to run this command here"), output);
        assertTrue(output.contains("slot 0: 1 Royal Seal Desk"), output);
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // matches: exactly one desk in both inventories together, the one in Alice's slot 0.
        assertEquals(1, output.split("Royal Seal Desk", -1).length - 1, output);
    }

    @Test
    void deskDropsAtTheFeetOfAnOpWithAFullInventory() {
        run("join Alice op");
        var items = host.server().getPlayerList().getPlayerByName("Alice").getInventory().items;
        // A full stack of 64 in every main slot leaves no room for one more desk.
        items.replaceAll(slot -> new ItemStack(BlockRegistry.SEAL_DESK_ITEM.get(), 64));
        assertTrue(run("Alice /titles desk").contains("dropped 1 Royal Seal Desk at 0 64 0"));
    }

    @Test
    void stewardIsSavedAtOnceAndAnnouncedToOtherOps() {
        // Nobody never joined, so naming him must fail.
        String output = run("join Alice op", "join Bob", "join Carol op", "/titles steward Bob", "/titles steward Nobody");
        assertTrue(output.contains("[console] Bob is now steward"), output);
        assertTrue(output.contains("[Alice] [Server: Bob is now steward") && output.contains("[Carol] [Server: Bob is now steward"), output);
        assertTrue(output.contains("[console] failure: No player was found"), output);
        // The file exists before any stop or save is run, so the steward is written the moment it
        // is set.
        assertTrue(world.resolve("data/realm_titles.dat").toFile().isFile());
        ServerPlayer bob = host.server().getPlayerList().getPlayerByName("Bob");
        assertEquals(bob.getUUID(), TitleData.get(host.server()).steward());
    }

    @Test
    void logoutEndsTheStationSession() {
        run("join Alice op");
        run(DESK);
        // The new login gives a new ServerPlayer, so it is looked up again after the rejoin.
        run("leave Alice", "join Alice");
        ServerPlayer alice = host.server().getPlayerList().getPlayerByName("Alice");
        assertThrows(IllegalStateException.class, () -> TitleService.requireStationSession(alice));
    }

    @Test
    void loginRecordsTheCitizen() {
        // The citizen is keyed by the offline id made from the name and stays recorded after the
        // player leaves.
        run("join Alice", "leave Alice", "tick");
        assertEquals("Alice", TitleData.get(host.server()).ledger().citizens().get(ServerPlayer.offlineId("Alice")).name());
    }
}
