// Stand-in for the companion mod realmnotifications (Notifications): delivers a notification to a
// player who is online, and answers whether it was delivered.
package pt.realmnotifications.api;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

import standin.Console;

public final class NotificationsApi {
    public static final int VERSION = 1;

    private NotificationsApi() {
    }

    public static boolean send(ServerPlayer player, String kind, Component heading, Component body) {
        if (player.isRemoved() || player.getServer().getPlayerList().getPlayer(player.getUUID()) != player) return false;
        Console.say("[" + player.getGameProfile().getName() + " notification, " + kind + "] " + heading.getString() + ": " + body.getString());
        return true;
    }
}
