// Stand-in for Minecraft's command sender: the console (permission 4) or a player (4 when an
// operator, else 0); feedback is printed to the sender, and when broadcast to the other operators.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import standin.Console;

public record CommandSourceStack(MinecraftServer getServer, ServerPlayer getPlayer) {
    private String name() {
        return getPlayer == null ? "Server" : getPlayer.getGameProfile().getName();
    }

    private void tell(String text) {
        if (getPlayer == null) Console.say("[console] " + text);
        else getPlayer.displayClientMessage(Component.literal(text), false);
    }

    public boolean hasPermission(int level) {
        // Every operator counts as level 4 here, unlike Minecraft, where an operator's level comes
        // from the server's op list and settings.
        return (getPlayer == null || getPlayer.isOp() ? 4 : 0) >= level;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (getPlayer == null) throw new CommandSyntaxException("A player is required to run this command here");
        return getPlayer;
    }

    public void sendSuccess(Supplier<Component> message, boolean broadcast) {
        String text = message.get().getString();
        tell(text);
        if (!broadcast) return;
        for (ServerPlayer op : getServer.getPlayerList().getPlayers()) {
            if (op.isOp() && op != getPlayer) op.displayClientMessage(Component.literal("[" + name() + ": " + text + "]"), false);
        }
    }

    public void sendFailure(Component message) {
        // This stub marks a failure with a text prefix, unlike Minecraft, which sends the message
        // itself styled red.
        tell("failure: " + message.getString());
    }
}
