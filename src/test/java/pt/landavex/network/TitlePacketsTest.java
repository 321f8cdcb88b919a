/*
 * Checks the size limits on title traffic: the Action codec rejects an operation longer than 16
 * characters or a payload longer than 2048, and TitleNetwork.send rejects a snapshot whose JSON
 * text exceeds 65536 characters, throwing IllegalStateException with the invalid_request key.
 */
package pt.landavex.network;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonObject;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import pt.landavex.HostTest;

class TitlePacketsTest extends HostTest {
    private static void encode(String operation, String json) {
        TitlePackets.Action.CODEC.encode(new RegistryFriendlyByteBuf(), new TitlePackets.Action(operation, json));
    }

    @Test
    void actionsOverTheirLimitsFailToEncode() {
        // Each value sits exactly at its limit, so both still encode.
        assertDoesNotThrow(() -> encode("o".repeat(16), "j".repeat(2048)));
        assertThrows(RuntimeException.class, () -> encode("o".repeat(17), "{}"));
        assertThrows(RuntimeException.class, () -> encode("list", "j".repeat(2049)));
    }

    @Test
    void snapshotsOverTheirLimitAreRefusedBeforeSending() {
        run("join Alice");
        ServerPlayer alice = host.server().getPlayerList().getPlayerByName("Alice");
        // {"p":"..."} is 8 characters around the value.
        JsonObject snapshot = new JsonObject();
        // 8 + 65528 gives 65536 characters, the most allowed; the next value makes 65537 and is
        // refused.
        snapshot.addProperty("p", "x".repeat(65536 - 8));
        assertDoesNotThrow(() -> TitleNetwork.send(alice, snapshot));
        snapshot.addProperty("p", "x".repeat(65536 - 7));
        assertEquals("gui.landavex.invalid_request",
                assertThrows(IllegalStateException.class, () -> TitleNetwork.send(alice, snapshot)).getMessage());
    }
}
