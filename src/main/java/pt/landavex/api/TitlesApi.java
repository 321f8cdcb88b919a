/*
 * Turns a player's active title grants into JSON rows. activeTitlesJson checks the caller and the
 * thread, loads the ledger through TitleData, and delegates with the current wall-clock
 * milliseconds. activeTitles takes the time as a parameter, so it reads only the given ledger.
 */
package pt.landavex.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;

import pt.landavex.data.TitleData;
import pt.landavex.domain.TitleLedger;

public final class TitlesApi {
    public static final int VERSION = 1;

    private TitlesApi() {
    }

    /** Returns the owner's active titles as a JSON string; must be called on the server thread. */
    public static String activeTitlesJson(MinecraftServer server, UUID owner) {
        // The message is a translation key, not readable text.
        if (server == null || !server.isSameThread() || owner == null) {
            throw new IllegalStateException("gui.landavex.invalid_request");
        }
        TitleLedger ledger = TitleData.get(server).ledger();
        return activeTitles(ledger, owner, System.currentTimeMillis()).toString();
    }

    /**
     * Builds one row per grant, in the order activeGrants returns them. If there are no active
     * grants, the array is empty.
     */
    public static JsonArray activeTitles(TitleLedger ledger, UUID owner, long now) {
        JsonArray result = new JsonArray();
        for (var grant : ledger.activeGrants(owner, now)) {
            var definition = ledger.definitions().get(grant.titleId());
            JsonObject row = new JsonObject();
            row.addProperty("id", grant.id().toString());
            row.addProperty("titleId", grant.titleId().toString());
            row.addProperty("name", definition.name());
            row.addProperty("description", definition.description());
            // Both timestamps are written as JSON numbers, exactly as stored on the grant.
            row.addProperty("grantedAt", grant.grantedAt());
            row.addProperty("expiresAt", grant.expiresAt());
            result.add(row);
        }
        return result;
    }
}
