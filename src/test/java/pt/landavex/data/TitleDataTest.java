/*
 * Checks the stored registry: titles, grants, citizens and steward that survive a restart and that
 * a second host reads at once, a damaged file left as it is while the registry refuses work,
 * purging of expired grants on ticks, and a strict reader for the saved tag. ledger() builds a
 * ledger of one title, one grant and one citizen, and record() reaches the first entry of a saved
 * list so a test can damage it.
 */
package pt.landavex.data;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import pt.landavex.HostTest;
import pt.landavex.domain.TitleLedger;
import standin.ConsoleHost;

class TitleDataTest extends HostTest {
    private static final UUID ALICE = ServerPlayer.offlineId("Alice");

    /**
     * Times are epoch milliseconds.
     */
    private static TitleLedger ledger(UUID title, long grantedAt, long expiresAt) {
        return new TitleLedger(List.of(new TitleLedger.Definition(title, "Knight", "A knight")),
                List.of(new TitleLedger.Grant(UUID.randomUUID(), ALICE, title, grantedAt, expiresAt)),
                List.of(new TitleLedger.Citizen(ALICE, "Alice", true)));
    }

    @Test
    void titlesGrantsCitizensAndStewardComeBackAfterARestart() {
        run("join Alice op", "join Bob", "/titles steward Alice");
        run(DESK);
        // Keeps only the API's JSON line, the one starting with [{"id".
        String api = run("click Catalogue", "type Name Knight", "type Description A knight", "click Create", "click Honours", "click Grant", "api Alice")
                .lines().filter(line -> line.startsWith("[{\"id\"")).findFirst().orElseThrow();
        // Written when the change was made: another server reads it while this one still runs.
        assertTrue(ConsoleHost.start(world).run("api Alice").contains(api), api);
        // Carol joins after the grant, and start() below stops this host and opens a fresh one on
        // the same world.
        run("join Carol");
        start();
        String after = run("api Alice", "join Alice op");
        after += run(DESK) + run("click Honours", "screen");
        // After the restart the API answers exactly as before, ahead of anything else.
        assertTrue(after.startsWith(api), after);
        // Three citizens: Alice, Bob and Carol, who joined last before the restart.
        assertTrue(after.contains("3 on record") && after.contains("Carol") && after.contains("Titles held: 1"), after);
        assertTrue(after.contains("Knight  ▾") && after.contains("Keeper of the registry: Alice"), after);
    }

    @Test
    void aDamagedFileIsKeptByteForByteAndTheRegistryRefusesToWork() throws IOException {
        // Stopping writes the file, which is then cut down to its first 40 bytes.
        run("join Alice op", "/titles steward Alice", "stop");
        Path file = world.resolve("data/realm_titles.dat");
        byte[] damaged = Arrays.copyOf(Files.readAllBytes(file), 40);
        Files.write(file, damaged);
        start();
        String output = run("join Alice op", "/titles steward Alice") + run(DESK) + run("tick", "stop");
        // The steward command and the desk both refuse while the file cannot be read.
        assertTrue(output.contains("[console] failure: The Royal Registry is unavailable."), output);
        assertTrue(output.contains("[Alice] The Royal Registry is unavailable."), output);
        // Even after a tick and a stop the file holds the same damaged bytes.
        assertArrayEquals(damaged, Files.readAllBytes(file));
    }

    @Test
    void anExpiredGrantIsPurgedAtTheFirstTickAndItsOnlineHolderTold() {
        start();
        // Granted at 1000 and expired at 2000 ms after the epoch, long past; saved, then read back
        // by a fresh start.
        TitleData.get(host.server()).replace(ledger(UUID.randomUUID(), 1000, 2000));
        host.server().overworld().getDataStorage().save();
        start();
        run("join Alice");
        // Loading alone does not purge; the grant is still there until the first tick.
        assertEquals(1, TitleData.get(host.server()).ledger().grants().size());
        String output = run("tick", "api Alice");
        // That tick removes the grant, tells Alice, and the API then lists nothing.
        assertTrue(output.contains("[Alice] Royal Honours: Your title Knight has expired.\n[]"), output);
        assertTrue(TitleData.get(ConsoleHost.start(world).server()).ledger().grants().isEmpty(), "saved at once");
        // Then at most once a minute: a grant expired since is kept until the next purge.
        TitleData.get(host.server()).replace(ledger(UUID.randomUUID(), 1000, 2000));
        // The next tick neither purges nor tells anyone about the newly expired grant.
        assertFalse(run("tick").contains("expired"));
        assertEquals(1, TitleData.get(host.server()).ledger().grants().size());
    }

    @Test
    void theReaderAcceptsOnlyAVersionOneLedgerWithExactKeysAndTypes() {
        // A TitleData outside any server, saved and loaded with a null second argument.
        TitleData data = new TitleData();
        data.replace(ledger(UUID.randomUUID(), 1000, 0));
        data.steward(ALICE);
        assertEquals(ALICE, TitleData.load(data.save(new CompoundTag(), null), null).steward());
        // Saved without a steward, it reads back as null.
        assertNull(TitleData.load(new TitleData().save(new CompoundTag(), null), null).steward());
        // A list whose element is itself a list, for the "list of lists" damage.
        ListTag ofLists = new ListTag();
        ofLists.add(new ListTag());
        // Each entry makes one change to a fresh save of the same data.
        Map<String, Consumer<CompoundTag>> damages = Map.of(
                "unknown key", root -> root.putInt("extra", 1),
                "missing key", root -> root.remove("grants"),
                "unknown record key", root -> record(root, "definitions").putInt("extra", 1),
                "missing record key", root -> record(root, "grants").remove("expiresAt"),
                "int description", root -> record(root, "definitions").putInt("description", 0),
                "wrong record type", root -> record(root, "citizens").putInt("eligible", 1),
                "string id", root -> record(root, "grants").putString("owner", ALICE.toString()),
                "list of lists", root -> root.put("citizens", ofLists),
                "wrong version", root -> root.putInt("version", 2),
                "steward not a citizen", root -> root.putUUID("steward", UUID.randomUUID()));
        damages.forEach((damage, change) -> {
            CompoundTag root = data.save(new CompoundTag(), null);
            change.accept(root);
            String message = assertThrows(IllegalStateException.class, () -> TitleData.load(root, null), damage).getMessage();
            // Every damage is refused with IllegalStateException, and its message starts with the
            // file's name.
            assertTrue(message.startsWith("Cannot read realm_titles.dat."), damage + ": " + message);
        });
    }

    private static CompoundTag record(CompoundTag root, String list) {
        // Casts the named tag to a list and takes its first compound.
        return ((ListTag) root.get(list)).getCompound(0);
    }
}
