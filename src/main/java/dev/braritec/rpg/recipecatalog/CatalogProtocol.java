/*
 * Defines the recipe-catalogue network packets: the client sends a Request for one page about an
 * item, and the server answers with a Response holding the page count and, when there is any, a
 * single Entry describing one recipe. Every record checks its bounds in its constructor, so values
 * built on the server and values decoded from the wire pass the same checks. Both codecs write
 * fields in a fixed order that read must mirror exactly.
 */
package dev.braritec.rpg.recipecatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.crafting.display.SlotDisplay;

public final class CatalogProtocol {
	public record Entry(String id, int width, List<SlotDisplay> inputs,
			SlotDisplay result, SlotDisplay station, int tier, String note) {
		/**
		 * Limits are an id of up to 256 chars, width 1 to 3, at most 9 input slots, tier 0 to 7
		 * and a note of up to 512 chars; inputs is copied first so the size check sees an
		 * immutable snapshot.
		 */
		public Entry {
			inputs = List.copyOf(inputs);
			if (id.length() > 256 || width < 1 || width > 3
					|| inputs.size() > 9 || tier < 0 || tier > 7
					|| note.length() > 512) {
				throw new IllegalArgumentException("Catalogue entry bounds");
			}
		}
	}

	public record Request(int menu, int serial, int item, boolean uses, int page)
			implements CustomPacketPayload {
		public static final Type<Request> TYPE = new Type<>(
				Identifier.fromNamespaceAndPath("braritec_rpg", "recipe_catalog_request"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC =
				CustomPacketPayload.codec(Request::write, Request::read);

		public Request {
			// Page is capped at 100000, matching the largest total a Response may carry.
			if (menu < 0 || serial < 0 || item < 0 || page < 0 || page > 100_000) {
				throw new IllegalArgumentException("Catalogue request bounds");
			}
		}

		public Type<Request> type() { return TYPE; }
		private static Request read(RegistryFriendlyByteBuf buf) {
			return new Request(buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
					buf.readBoolean(), buf.readVarInt());
		}
		private static void write(Request request, RegistryFriendlyByteBuf buf) {
			buf.writeVarInt(request.menu);
			buf.writeVarInt(request.serial);
			buf.writeVarInt(request.item);
			buf.writeBoolean(request.uses);
			buf.writeVarInt(request.page);
		}
	}

	public record Response(int menu, int serial, int item, boolean uses, int page,
			int total, Optional<Entry> entry) implements CustomPacketPayload {
		public static final Type<Response> TYPE = new Type<>(
				Identifier.fromNamespaceAndPath("braritec_rpg", "recipe_catalog_page"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Response> CODEC =
				CustomPacketPayload.codec(Response::write, Response::read);

		/**
		 * An entry is present exactly when total is above zero; an empty result must use page 0,
		 * and otherwise page must index a real page, so a total of 3 allows pages 0 to 2.
		 */
		public Response {
			if (menu < 0 || serial < 0 || item < 0 || page < 0 || total < 0
					|| total > 100_000 || (total == 0) != entry.isEmpty()
					|| total == 0 && page != 0
					|| total != 0 && page >= total) {
				throw new IllegalArgumentException("Catalogue response bounds");
			}
		}

		public Type<Response> type() { return TYPE; }

		private static Response read(RegistryFriendlyByteBuf buf) {
			int menu = buf.readVarInt(), serial = buf.readVarInt(), item = buf.readVarInt();
			boolean uses = buf.readBoolean();
			int page = buf.readVarInt(), total = buf.readVarInt();
			Optional<Entry> captured = Optional.empty();
			if (buf.readBoolean()) {
				String id = buf.readUtf(256);
				int width = buf.readVarInt(), size = buf.readVarInt();
				// The slot count is checked before decoding, so a corrupt count fails at once
				// instead of looping; width and tier are read unchecked here and caught by the
				// Entry constructor.
				if (size < 0 || size > 9) {
					throw new IllegalArgumentException("Catalogue slot bounds");
				}
				ArrayList<SlotDisplay> inputs = new ArrayList<>();
				for (int i = 0; i < size; i++) {
					inputs.add(SlotDisplay.STREAM_CODEC.decode(buf));
				}
				// Arguments evaluate left to right, so result, station, tier and note are read in
				// the same order write emits them.
				captured = Optional.of(new Entry(id, width, inputs, SlotDisplay.STREAM_CODEC.decode(buf),
						SlotDisplay.STREAM_CODEC.decode(buf), buf.readVarInt(),
						buf.readUtf(512)));
			}
			return new Response(menu, serial, item, uses, page, total, captured);
		}

		private static void write(Response response, RegistryFriendlyByteBuf buf) {
			buf.writeVarInt(response.menu);
			buf.writeVarInt(response.serial);
			buf.writeVarInt(response.item);
			buf.writeBoolean(response.uses);
			buf.writeVarInt(response.page);
			buf.writeVarInt(response.total);
			buf.writeBoolean(response.entry.isPresent());
			response.entry.ifPresent(e -> {
				buf.writeUtf(e.id, 256);
				buf.writeVarInt(e.width);
				buf.writeVarInt(e.inputs.size());
				e.inputs.forEach(input -> SlotDisplay.STREAM_CODEC.encode(buf, input));
				SlotDisplay.STREAM_CODEC.encode(buf, e.result);
				SlotDisplay.STREAM_CODEC.encode(buf, e.station);
				buf.writeVarInt(e.tier);
				buf.writeUtf(e.note, 512);
			});
		}
	}

	private CatalogProtocol() {
	}
}
