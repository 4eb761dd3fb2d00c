/*
 * Builds, reads and verifies physical sealed-cargo parcel items. A parcel carries its receipt id
 * in custom data under the "forest_cargo" key and a container holding exactly the goods and a
 * one-count wrap. The digest method hashes a canonical JSON encoding of such a stack list. matches
 * rechecks a parcel against its receipt by id, stage, terms, wrap and digest. seal builds parcels,
 * while unpacked turns one back into the goods and a plain wrap.
 */
package dev.braritec.rpg.industry.cargo;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import dev.braritec.rpg.permissions.EquipmentBoundary;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;

/** Sealed parcel holds two stacks: the goods at index 0 and the wrap at index 1; the receipt keeps a digest of both. */
public final class CargoStacks {
	/**
	 * Both item lookups resolve by fixed identifier on every call rather than caching the item.
	 */
	public static Item wrap() { return BuiltInRegistries.ITEM.getValue(Identifier.parse("braritec_rpg:cargo_wrap")); }
	public static Item parcel() { return BuiltInRegistries.ITEM.getValue(Identifier.parse("braritec_rpg:sealed_cargo")); }
	/**
	 * Yields an id only for a single parcel item; any other stack, a stack count other than one,
	 * or a stored value that does not parse as a UUID gives empty.
	 */
	public static Optional<UUID> id(ItemStack stack) {
		if (stack.isEmpty() || !stack.is(parcel()) || stack.getCount() != 1) return Optional.empty();
		try { return Optional.of(UUID.fromString(stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getStringOr("forest_cargo", ""))); }
		catch (IllegalArgumentException invalid) { return Optional.empty(); }
	}
	// Sorts object keys so the digest does not depend on field order.
	private static JsonElement ordered(JsonElement source) {
		if (source.isJsonObject()) {
			JsonObject out = new JsonObject();
			// Recursion canonicalises nested objects too, so equal stacks encoded with different
			// key order hash the same.
			source.getAsJsonObject().keySet().stream().sorted().forEach(k -> out.add(k, ordered(source.getAsJsonObject().get(k))));
			return out;
		}
		// Array elements keep their order, since element position is meaningful in stack
		// encodings.
		if (source.isJsonArray()) {
			JsonArray out = new JsonArray();
			source.getAsJsonArray().forEach(v -> out.add(ordered(v)));
			return out;
		}
		return source;
	}
	public static String digest(ServerPlayer player, List<ItemStack> contents) {
		return digest(player.registryAccess(), contents);
	}
	public static String digest(RegistryAccess access, List<ItemStack> contents) {
		try {
			JsonArray values = new JsonArray();
			// Each stack is encoded with the registry-aware ItemStack codec; getOrThrow propagates
			// any encoding failure to the caller.
			for (ItemStack stack : contents) values.add(ordered(ItemStack.CODEC.encodeStart(access.createSerializationContext(JsonOps.INSTANCE), stack).getOrThrow()));
			byte[] bytes = values.toString().getBytes(StandardCharsets.UTF_8);
			// Encodings larger than 16,384 UTF-8 bytes are refused with an exception instead of
			// producing a digest.
			if (bytes.length > 16_384) throw new IllegalArgumentException("Cargo component budget");
			// Output is the lowercase 64-character hex SHA-256, the form CargoRecord requires.
			return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
		} catch (NoSuchAlgorithmException impossible) { throw new AssertionError(impossible); }
	}
	public static List<ItemStack> contents(ItemStack physical) {
		ItemContainerContents contents = physical.get(DataComponents.CONTAINER);
		if (contents == null) return List.of();
		ArrayList<ItemStack> out = new ArrayList<>();
		// Returns an empty list as soon as a third non-empty stack appears, so callers see either
		// at most two stacks or nothing.
		for (ItemStackTemplate s : contents.nonEmptyItems()) { out.add(s.create()); if (out.size() > 2) return List.of(); }
		return List.copyOf(out);
	}
	public static boolean matches(ServerPlayer player, ItemStack physical, CargoRecord record) {
		return matches(player.registryAccess(), physical, record);
	}
	public static boolean matches(RegistryAccess access, ItemStack physical, CargoRecord record) {
		Optional<UUID> id = id(physical);
		// Only open, retired and insured-lost receipts can match; delivered, opened or seized ones
		// are rejected before the contents are read.
		if (id.isEmpty() || !id.get().equals(record.id()) || (record.stage() != 0 && record.stage() != 4 && record.stage() != 5)) return false;
		List<ItemStack> actual = contents(physical);
		// The digest is recomputed over the container list, so the receipt's digest must have been
		// taken over exactly the goods and the one-count wrap in that order.
		return actual.size() == 2 && actual.get(0).getCount() == record.terms().count()
				&& BuiltInRegistries.ITEM.getKey(actual.get(0).getItem()).toString().equals(record.terms().item())
				&& actual.get(1).is(wrap()) && actual.get(1).getCount() == 1 && digest(access, actual).equals(record.digest());
	}
	/**
	 * A wrap is accepted only as a single, unfilled item that EquipmentBoundary reports as
	 * transferable.
	 */
	public static boolean wrapperAllowed(ItemStack stack) {
		return !stack.isEmpty() && stack.is(wrap()) && stack.getCount() == 1 && !stack.has(DataComponents.CONTAINER)
				&& !stack.has(DataComponents.BUNDLE_CONTENTS) && EquipmentBoundary.transferable(stack);
	}
	/**
	 * Turns a parcel back into a one-count wrap while keeping its other components, minus the
	 * container and the cargo id.
	 */
	public static ItemStack wrapping(ItemStack physical) {
		ItemStack out = physical.transmuteCopy(wrap(), 1); out.remove(DataComponents.CONTAINER);
		CompoundTag tag = out.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag(); tag.remove("forest_cargo");
		// If the id was the only custom data, the component is removed entirely rather than left
		// as an empty tag.
		if (tag.isEmpty()) out.remove(DataComponents.CUSTOM_DATA); else out.set(DataComponents.CUSTOM_DATA, CustomData.of(tag)); return out;
	}
	/**
	 * The returned wrap is rebuilt from the parcel itself, not taken from the stored copy; a
	 * parcel without exactly two stacks unpacks to nothing.
	 */
	public static List<ItemStack> unpacked(ItemStack physical) { List<ItemStack> raw = contents(physical); return raw.size() == 2 ? List.of(raw.getFirst(), wrapping(physical)) : List.of(); }
	public static ItemStack seal(UUID id, ItemStack actualGoods, ItemStack actualWrap) {
		// Existing custom data on the wrap is kept and the id is added alongside it.
		ItemStack out = actualWrap.transmuteCopy(parcel(), 1); CompoundTag tag = actualWrap.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
		tag.putString("forest_cargo", id.toString()); out.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		// Goods are stored at full count, and the wrap is stored as a one-count copy at index 1.
		out.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(List.of(actualGoods.copy(), actualWrap.copyWithCount(1)))); return out;
	}
	private CargoStacks() {}
}
