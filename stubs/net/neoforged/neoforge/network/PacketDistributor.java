// Stand-in for NeoForge's packet distributor: a payload is encoded with its codec, decoded, and
// handed to the handler registered for its type. Only the local player has a client here, so a
// payload to another player is encoded and decoded but handled by no one.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    /** From the local player's client to the server. */
    public static void sendToServer(CustomPacketPayload payload) {
        Player player = Minecraft.getInstance().player;
        if (player == null) throw new IllegalStateException("No client is connected to send " + payload.type().id());
        deliver(payload, true, player);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        deliver(payload, false, player);
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void deliver(CustomPacketPayload payload, boolean toServer, Player player) {
        var registration = (PayloadRegistrar.Registration<T>) PayloadRegistrar.REGISTERED.get(payload.type().id());
        if (registration == null || registration.toServer() != toServer) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to travel this way");
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        registration.codec().encode(buffer, (T) payload);
        T received = registration.codec().decode(buffer);
        if (toServer || Minecraft.getInstance().player == player) registration.handler().handle(received, new IPayloadContext(player));
    }
}
