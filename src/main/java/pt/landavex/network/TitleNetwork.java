/*
 * Registers the title payloads under protocol version "1" and provides the helpers that send them.
 * An `Action` from a client reaches `TitleService.action`, and a `Snapshot` from the server
 * reaches `TitleScreen.receive`. Both handlers run through `enqueueWork`, so neither touches game
 * or screen state on the network thread.
 */
package pt.landavex.network;

import com.google.gson.JsonObject;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import pt.landavex.client.TitleScreen;
import pt.landavex.service.TitleService;

public final class TitleNetwork {
	private TitleNetwork() {
	}

	public static void register(final RegisterPayloadHandlersEvent event) {
		final PayloadRegistrar registrar = event.registrar("1");
		registrar.playToServer(TitlePackets.Action.TYPE, TitlePackets.Action.CODEC,
				(packet, context) -> {
					// A non-server player in the context is ignored, so the service is only called
					// with a `ServerPlayer`.
					if (context.player() instanceof ServerPlayer player) {
						context.enqueueWork(() -> TitleService.action(player, packet.operation(), packet.json()));
					}
				});
		registrar.playToClient(TitlePackets.Snapshot.TYPE, TitlePackets.Snapshot.CODEC,
				(packet, context) -> context.enqueueWork(() -> TitleScreen.receive(packet.json())));
	}

	public static void send(final ServerPlayer player, final JsonObject payload) {
		final String json = payload.toString();
		// This matches the 65536 limit of the `Snapshot` codec, so an oversized payload fails here
		// with a translation-key message before anything is sent.
		if (json.length() > 65536) {
			throw new IllegalStateException("gui.landavex.invalid_request");
		}
		PacketDistributor.sendToPlayer(player, new TitlePackets.Snapshot(json));
	}

	public static void request(final String operation, final JsonObject payload) {
		// No length check is done here; the `Action` codec caps the operation at 16 and the JSON
		// at 2048 when encoding.
		PacketDistributor.sendToServer(new TitlePackets.Action(operation, payload.toString()));
	}
}
