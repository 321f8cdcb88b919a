/*
 * Sends a translated honours notification whose body takes the title name as its argument. When
 * "realmnotifications" is loaded, it first tries that mod's API through reflection. In every other
 * case the same heading and body go to the player's chat as "heading: body".
 */
package pt.landavex.compat;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;

public final class NotificationsBridge {
  private NotificationsBridge() {}

  public static void send(ServerPlayer target, String key, String titleName) {
    Component heading = Component.translatable("notification.landavex.honours");
    Component body = Component.translatable(key, Component.literal(titleName));
    if (ModList.get().isLoaded("realmnotifications")) {
      try {
        Class<?> api = Class.forName("pt.realmnotifications.api.NotificationsApi");
        // The API is used only when it reports VERSION 1 and its send call returns Boolean.TRUE; a
        // false or null result also falls through to chat.
        if (api.getField("VERSION").getInt(null) == 1
            && Boolean.TRUE.equals(api.getMethod("send", ServerPlayer.class, String.class, Component.class, Component.class)
                .invoke(null, target, "info", heading, body))) return;
      } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
        // Falls back to a chat message below.
      }
    }
    target.displayClientMessage(heading.copy().append(Component.literal(": ")).append(body), false);
  }
}
