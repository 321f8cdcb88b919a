// Stand-in for Minecraft's server: one overworld, a world folder, the players online and the
// thread that started it.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public final class MinecraftServer {
    private final Path world;
    /**
     * The thread that built this server counts as the server thread; the game uses its own.
     */
    private final Thread thread = Thread.currentThread();
    private final PlayerList players = new PlayerList();
    private final ServerLevel overworld;

    public MinecraftServer(Path world) {
        this.world = world;
        this.overworld = new ServerLevel(this, world.resolve("data"));
    }

    public ServerLevel overworld() {
        return overworld;
    }

    public Path getWorldPath(LevelResource resource) {
        return world.resolve(resource.id());
    }

    public PlayerList getPlayerList() {
        return players;
    }

    public boolean isSameThread() {
        return Thread.currentThread() == thread;
    }
}
