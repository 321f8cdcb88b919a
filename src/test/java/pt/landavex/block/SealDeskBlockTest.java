/*
 * Exercises the two-block desk: placement that needs a floor and headroom, breaking either half
 * with one drop, creative rules, the tick check that clears a half without its partner, rotation,
 * mirroring and shapes, and using the desk to open the registry. desks() gives an op desks and
 * faces her north from 2 64 0, so 2 64 -2 lies in front of her; set() writes block states straight
 * into the overworld with no placement rules, to build broken setups. Results are read from the
 * console's block and inventory reports.
 */
package pt.landavex.block;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import org.junit.jupiter.api.Test;

import pt.landavex.HostTest;
import pt.landavex.service.TitleService;

class SealDeskBlockTest extends HostTest {
    /**
     * The desk faces south, back toward the player who looks north while placing it.
     */
    private static final String LOWER = "landavex:royal_seal_desk[facing=south,half=lower]";
    private static final String UPPER = "landavex:royal_seal_desk[facing=south,half=upper]";

    /** Alice (op, and creative when asked) gets a desk per count and faces north from 2 64 0. */
    private String desks(int count, String... mode) {
        // With no mode the join line ends in a space; with "creative" the op joins in creative
        // mode.
        String output = run("join Alice op " + String.join(" ", mode), "tp Alice 2 64 0 north");
        for (int desk = 0; desk < count; desk++) output += run("Alice /titles desk");
        return output;
    }

    private void set(int x, int y, int z, BlockState state, int flags) {
        host.server().overworld().setBlock(new BlockPos(x, y, z), state, flags);
    }

    private static int drops(String output) {
        // Counts the "dropped " reports: for example "dropped A dropped B" splits into three
        // pieces, so two drops.
        return output.split("dropped ", -1).length - 1;
    }

    @Test
    void placingPutsBothHalvesFacingThePlayerAndUsesTheItem() {
        desks(1);
        String output = run("place Alice 2 64 -2", "block 2 64 -2", "block 2 65 -2", "inv Alice");
        // Survival placement uses up the only desk, so the inventory report lists no slot.
        assertTrue(output.contains("place: CONSUME\n2 64 -2: " + LOWER + "\n2 65 -2: " + UPPER + "\n"), output);
        assertFalse(output.contains("slot"), output);
    }

    @Test
    void placementIsRefusedAndTheItemKeptWithoutFloorOrRoom() {
        // Two desks: the first is placed so that 2 66 -2 has a desk for its floor, and the second
        // is what each refused try must keep.
        desks(2);
        run("place Alice 2 64 -2");
        set(5, 65, 5, Blocks.STONE.defaultBlockState(), 3);
        set(7, 318, 7, Blocks.STONE.defaultBlockState(), 3);
        // Floor of air, floor of another desk, space above taken, upper half above build height.
        String output = run("place Alice 9 70 9", "place Alice 2 66 -2", "place Alice 5 64 5", "place Alice 7 319 7",
                "block 9 70 9", "block 2 66 -2", "block 5 64 5", "block 7 319 7", "inv Alice");
        // Each of the four tries fails in turn: air below, another desk below, stone in the upper
        // half's space at 5 65 5, and an upper half that would sit above the build height.
        assertEquals(4, output.split("place: FAIL", -1).length - 1, output);
        // Every target stays air and the second desk is still in slot 0.
        assertTrue(output.contains("9 70 9: minecraft:air\n2 66 -2: minecraft:air\n5 64 5: minecraft:air\n7 319 7: minecraft:air\nslot 0: 1 Royal Seal Desk\n"), output);
    }

    @Test
    void breakingEitherHalfRemovesBothAndDropsOneDeskFromTheLowerPosition() {
        // Three desks: one for each pass of the loop and one for the break below the desk.
        desks(3);
        // First the upper half (65) is broken, then the lower one (64), each time on a newly
        // placed desk.
        for (String half : new String[] {"65", "64"}) {
            String output = run("place Alice 2 64 -2", "break Alice 2 " + half + " -2", "block 2 64 -2", "block 2 65 -2");
            assertEquals(1, drops(output), output);
            // Even when the upper half is broken, the single desk drops from the lower position.
            assertTrue(output.contains("dropped 1 Royal Seal Desk at 2 64 -2"), output);
            assertTrue(output.contains("2 64 -2: minecraft:air\n2 65 -2: minecraft:air"), output);
        }
        // Breaking the floor block at 63 takes both halves with it and still drops exactly one
        // desk.
        String output = run("place Alice 2 64 -2", "break Alice 2 63 -2", "block 2 64 -2", "block 2 65 -2");
        assertEquals(1, drops(output), output);
        assertTrue(output.contains("2 64 -2: minecraft:air\n2 65 -2: minecraft:air"), output);
    }

    @Test
    void creativePlacementKeepsTheItemAndCreativeBreakDropsNothing() {
        // One desk suffices because creative placement leaves it in the inventory.
        desks(1, "creative");
        for (String half : new String[] {"65", "64"}) {
            String output = run("place Alice 2 64 -2", "break Alice 2 " + half + " -2", "block 2 64 -2", "block 2 65 -2", "inv Alice");
            // Creative breaking drops nothing, and the desk stays in slot 0 throughout.
            assertEquals(0, drops(output), output);
            assertTrue(output.contains("2 64 -2: minecraft:air\n2 65 -2: minecraft:air\nslot 0: 1 Royal Seal Desk"), output);
        }
    }

    @Test
    void theStructureCheckRemovesAHalfWithoutItsPartner() {
        // desks(0) only joins and teleports the op; the halves come from set().
        desks(0);
        // The default state faces north and is the lower half, as the first block report shows.
        BlockState lower = BlockRegistry.SEAL_DESK.get().defaultBlockState();
        set(2, 64, -2, lower, 2 | 16);
        set(4, 65, -2, lower.setValue(SealDeskBlock.HALF, DoubleBlockHalf.UPPER), 2 | 16);
        // Neither half has a partner: nothing stands at 2 65 -2 above the lower one, and nothing
        // at 4 64 -2 below the upper one. Before the tick the lower half still stands; one tick
        // clears both.
        String output = run("block 2 64 -2", "block 4 65 -2", "tick", "block 2 64 -2", "block 4 65 -2");
        assertTrue(output.contains("2 64 -2: landavex:royal_seal_desk[facing=north,half=lower]"), output);
        // Only the lone lower half drops a desk, so the stray upper half adds no second drop.
        assertTrue(output.contains("dropped 1 Royal Seal Desk at 2 64 -2\n2 64 -2: minecraft:air\n4 65 -2: minecraft:air"), output);
        assertEquals(1, drops(output), output);
    }

    @Test
    void rotatingAndMirroringTurnTheFacingAndEachFacingAndHalfHasItsOwnShape() {
        // No player is needed; the overworld is only used to ask for shapes.
        start();
        BlockState south = BlockRegistry.SEAL_DESK.get().defaultBlockState().setValue(SealDeskBlock.FACING, Direction.SOUTH);
        assertEquals(Direction.WEST, south.rotate(Rotation.CLOCKWISE_90).getValue(SealDeskBlock.FACING));
        assertEquals(Direction.EAST, south.rotate(Rotation.COUNTERCLOCKWISE_90).getValue(SealDeskBlock.FACING));
        // A left-right mirror turns south to north, and a front-back mirror leaves it south.
        assertEquals(Direction.NORTH, south.mirror(Mirror.LEFT_RIGHT).getValue(SealDeskBlock.FACING));
        assertEquals(Direction.SOUTH, south.mirror(Mirror.FRONT_BACK).getValue(SealDeskBlock.FACING));
        Set<Object> shapes = new HashSet<>();
        for (DoubleBlockHalf half : DoubleBlockHalf.values()) {
            for (Direction facing : Direction.Plane.HORIZONTAL) {
                BlockState state = south.setValue(SealDeskBlock.HALF, half).setValue(SealDeskBlock.FACING, facing);
                shapes.add(state.getShape(host.server().overworld(), new BlockPos(0, 0, 0)));
            }
        }
        // Two halves times four horizontal facings give eight combinations, and the set must end
        // with eight entries, so no two of them answer the same shape.
        assertEquals(8, shapes.size());
    }

    @Test
    void usingEitherHalfOfACompleteDeskOpensTheStation() {
        desks(1);
        // One placed desk serves the uses of both halves.
        run("place Alice 2 64 -2");
        for (String half : new String[] {"64", "65"}) {
            String output = run("use Alice 2 " + half + " -2");
            assertTrue(output.contains("use: CONSUME\nthe screen \"Royal Registry of Titles\" opened"), output);
            assertDoesNotThrow(() -> TitleService.requireStationSession(host.server().getPlayerList().getPlayerByName("Alice")));
            // Escape closes the screen before the other half is tried.
            run("esc");
        }
    }

    @Test
    void usingAnIncompleteOrUnsupportedDeskDoesNothingButSucceeds() {
        desks(1);
        // After the desk is placed, the floor under it is cleared and a lone upper half is set
        // beside it, both with the flags that skip neighbour reactions, so the desk stays standing
        // but incomplete.
        run("place Alice 2 64 -2");
        set(2, 63, -2, Blocks.AIR.defaultBlockState(), 2 | 16);
        set(3, 65, -2, BlockRegistry.SEAL_DESK.get().defaultBlockState().setValue(SealDeskBlock.HALF, DoubleBlockHalf.UPPER), 2 | 16);
        String output = run("use Alice 2 65 -2", "use Alice 3 65 -2", "screen");
        // Both uses report CONSUME, yet no screen opens.
        assertTrue(output.contains("use: CONSUME\nuse: CONSUME\nerror: no screen is open"), output);
        // No station session was begun by either use.
        assertThrows(RuntimeException.class, () -> TitleService.requireStationSession(host.server().getPlayerList().getPlayerByName("Alice")));
    }
}
