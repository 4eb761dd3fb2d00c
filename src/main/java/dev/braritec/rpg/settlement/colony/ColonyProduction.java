/*
 * Keeps a per-server record of the entity side effects that colony commits order (shearing a
 * sheep, removing a fish, rewriting a villager's inventory for a meal transfer) and applies them
 * to the live entity. The record map is built lazily from saved town data the first time a server
 * asks for it, and apply then adds to it. valid checks a proposed change against the post-commit
 * town and the entity's current state, and apply records the change and enacts it. reconcile can
 * run again whenever the entity is seen, because each action first checks a tag or the inventory,
 * so repeating it does nothing.
 */
package dev.braritec.rpg.settlement.colony;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;

public final class ColonyProduction {
	/**
	 * Holds the action name, the change's stamp and, for meal actions only, the inventory transfer
	 * taken from the town.
	 */
	private record Receipt(String action, String stamp, ColonyResidentTransfer transfer) {
	}

	/**
	 * Weak keys let a stopped server's map be collected, and clear also removes it explicitly.
	 */
	private static final Map<MinecraftServer, Map<UUID, Receipt>> CACHE = new WeakHashMap<>();
	private static final String PREFIX = "forest.colony.shear:";

	private ColonyProduction() {
	}

	private static Map<UUID, Receipt> receipts(MinecraftServer server) {
		// Merges two sources: "production/<uuid>" strings holding "action/stamp", and town
		// transfers, which become meal receipts. The transfer loop runs second, so it replaces a
		// string receipt for the same entity.
		return CACHE.computeIfAbsent(server, owner -> {
			var produced = new HashMap<UUID, Receipt>();
			for (var settlement : ColonyState.get(owner).towns.values()) {
				for (var entry : settlement.strings.entrySet())
					if (entry.getKey().startsWith("production/"))
						try {
							// The split limit of 2 keeps any further slashes inside the stamp, so
							// "shear/a/b" gives action "shear" and stamp "a/b". A value with no
							// slash is skipped, and the catch drops a key that is not a UUID.
							var parts = entry.getValue().split("/", 2);
							if (parts.length == 2)
								produced.put(UUID.fromString(entry.getKey().substring(11)), new Receipt(parts[0], parts[1], null));
						} catch (IllegalArgumentException ignored) {
						}
			}
			for (var settlement : ColonyState.get(owner).towns.values())
				for (var receipt : settlement.transfers.entrySet()) produced.put(UUID.fromString(receipt.getKey()), new Receipt("meal", receipt.getValue().stamp(), receipt.getValue()));
			return produced;
		});
	}

	public static boolean valid(ServerLevel level, ColonyTown after, ColonyCommit.EntityChange change) {
		var entity = level.getEntity(change.entity());
		// An unloaded entity cannot be inspected, so the change is accepted only if the resulting
		// town still records it.
		if (entity == null)
			return after.strings.containsKey("production/" + change.entity()) || change.action().equals("meal") && after.transfers.containsKey(change.entity().toString());
		if (change.action().equals("fish"))
			return entity instanceof AbstractFish;
		if (change.action().equals("meal")) {
			var transfer = after.transfers.get(change.entity().toString());
			// Accepts a villager whose inventory is still in the before state, is already in the
			// after state, or already carries this transfer's marker, so a replayed commit still
			// passes.
			return entity instanceof Villager villager && transfer != null && (villager.entityTags().contains("forest.colony.transfer:" + transfer.stamp()) || matches(villager.getInventory(), transfer.before()) || matches(villager.getInventory(), transfer.after()));
		}
		// A sheep that is already sheared passes only when its tag shows this same stamp sheared
		// it, so validating again after apply still succeeds.
		return change.action().equals("shear")
			&& entity instanceof Sheep sheep
			&& sheep.isAlive()
			&& !sheep.isBaby()
			&& (!sheep.isSheared() || sheep.entityTags().contains(PREFIX + change.stamp()));
	}

	public static void apply(ServerLevel level, ColonyTown town, ColonyCommit.EntityChange change) {
		// The receipt is stored before the entity is touched, so an unloaded target is still
		// handled by reconcile once it loads.
		receipts(level.getServer()).put(
			change.entity(),
			new Receipt(change.action(), change.stamp(), town.transfers.get(change.entity().toString()))
		);
		var entity = level.getEntity(change.entity());
		if (entity != null)
			reconcile(entity, level);
	}

	public static void reconcile(Entity entity, ServerLevel level) {
		var receipt = receipts(level.getServer()).get(entity.getUUID());
		if (receipt == null)
			return;
		if (receipt.action().equals("meal") && entity instanceof Villager villager) {
			var transfer = receipt.transfer();
			var marker = "forest.colony.transfer:" + receipt.stamp();
			if (transfer != null
				&& !villager.entityTags().contains(marker)
				&& (matches(villager.getInventory(), transfer.before()) || matches(villager.getInventory(), transfer.after()))) {
				// Only the first eight slots are written from the after list; matches has already
				// required the list size to equal the container size.
				for (var slot = 0; slot < 8; slot++)
					villager.getInventory().setItem(slot, transfer.after().get(slot).copy());
				// The tag set is copied before removal so the loop does not iterate the set it
				// changes. Dropping earlier transfer markers leaves one marker naming the latest
				// transfer.
				for (var tag : List.copyOf(villager.entityTags()))
					if (tag.startsWith("forest.colony.transfer:"))
						villager.removeTag(tag);
				villager.addTag(marker);
			}
			return;
		}
		if (receipt.action().equals("fish") && entity instanceof AbstractFish) {
			// Fish receipts remove the entity outright, and consumed reports the same receipt so
			// callers can treat the fish as gone.
			entity.discard();
			return;
		}
		// The stamp tag makes this a no-op once applied, and a shear tag left by an older receipt
		// is replaced.
		if (receipt.action().equals("shear") && entity instanceof Sheep sheep && !sheep.entityTags().contains(PREFIX + receipt.stamp())) {
			for (var tag : List.copyOf(sheep.entityTags()))
				if (tag.startsWith(PREFIX))
					sheep.removeTag(tag);
			sheep.setSheared(true);
			sheep.addTag(PREFIX + receipt.stamp());
		}
	}

	public static boolean consumed(ServerLevel level, Entity entity) {
		var receipt = receipts(level.getServer()).get(entity.getUUID());
		return receipt != null && receipt.action().equals("fish");
	}

	private static boolean matches(Container container, List<ItemStack> stacks) {
		if (container.getContainerSize() != stacks.size())
			return false;
		// ItemStack.matches compares item, count and components, so stacks that differ only in
		// count fail.
		for (var slot = 0; slot < stacks.size(); slot++)
			if (!ItemStack.matches(container.getItem(slot), stacks.get(slot)))
				return false;
		return true;
	}

	public static void clear(MinecraftServer server) {
		// Drops ColonyMedicine's data for the same server along with this cache.
		CACHE.remove(server);
		ColonyMedicine.clear(server);
	}
}
