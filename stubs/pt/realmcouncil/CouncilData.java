// Stand-in for the companion mod realmcouncil (Council): the council's data for a server.
package pt.realmcouncil;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import pt.realmcouncil.domain.CouncilState;

public final class CouncilData {
    private static final Map<MinecraftServer, CouncilData> DATA = new WeakHashMap<>();
    public CouncilState state = new CouncilState();

    public static CouncilData get(MinecraftServer server) {
        return DATA.computeIfAbsent(server, ignored -> new CouncilData());
    }
}
