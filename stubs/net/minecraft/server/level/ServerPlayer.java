// Stand-in for Minecraft's player on the server; what the game shows them is printed.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

import standin.Console;

public final class ServerPlayer extends Player {
    private final boolean op;

    /** The account's id is made from its name, as an offline server does. */
    public ServerPlayer(ServerLevel level, String name, boolean op) {
        super(level, new GameProfile(offlineId(name), name));
        this.op = op;
    }

    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public boolean isOp() {
        return op;
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        Console.say("[" + getGameProfile().getName() + (actionBar ? " action bar] " : "] ") + message.getString());
    }
}
