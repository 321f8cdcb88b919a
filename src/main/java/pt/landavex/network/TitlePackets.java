/*
 * Declares the two custom payloads that carry title traffic, each with its channel type and string
 * codec. `Action` carries an operation name and JSON text from the client, and `Snapshot` carries
 * JSON text from the server. Each codec reads fields in the same order and with the same maximum
 * lengths it writes them.
 */
package pt.landavex.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

import pt.landavex.LandaVexMod;

public final class TitlePackets {
	private TitlePackets() {
	}

	public record Action(String operation, String json) implements CustomPacketPayload {
		/**
		 * Channel ids landavex:action and landavex:snapshot must stay distinct per payload
		 * type.
		 */
		public static final Type<Action> TYPE = new Type<>(
				ResourceLocation.fromNamespaceAndPath(LandaVexMod.ID, "action"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of(
				(buffer, packet) -> {
					// Fields are written with the operation first, and the decoder reads them in
					// that same order with the same 16 and 2048 limits; changing one side alone
					// would break decoding.
					buffer.writeUtf(packet.operation, 16);
					buffer.writeUtf(packet.json, 2048);
				},
				buffer -> new Action(buffer.readUtf(16), buffer.readUtf(2048)));

		@Override
		public Type<Action> type() {
			return TYPE;
		}
	}

	public record Snapshot(String json) implements CustomPacketPayload {
		public static final Type<Snapshot> TYPE = new Type<>(
				ResourceLocation.fromNamespaceAndPath(LandaVexMod.ID, "snapshot"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Snapshot> CODEC = StreamCodec.of(
				(buffer, packet) -> buffer.writeUtf(packet.json, 65536),
				buffer -> new Snapshot(buffer.readUtf(65536)));

		@Override
		public Type<Snapshot> type() {
			return TYPE;
		}
	}
}
