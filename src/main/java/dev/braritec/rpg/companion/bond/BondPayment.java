/*
 * Takes a tier's experience levels and materials from a player and records the result in a
 * per-player journal. The companion is marked paid only after the player's own save file matches
 * that journal. pay simulates the material deduction on copies of the 36 main inventory slots and
 * applies it only if every cost can be met. It then writes the journal and immediately calls
 * recover. If pay fails partway, or the server stops, recover can later replay the journal: it
 * marks the pet paid, restores the journaled inventory and experience, forces a player save,
 * checks it on disk and then deletes the journal.
 */
package dev.braritec.rpg.companion.bond;

import dev.braritec.rpg.classarena.ArenaJournal;
import dev.braritec.rpg.classarena.mixin.ArenaPlayerListAccess;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.ItemStackWithSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;

/** Charges a companion's bond price from a player and journals it until the player save is confirmed. */
public final class BondPayment {
	private BondPayment() {
	}

	/**
	 * Each player has one journal under the ledger's payments directory. Its presence blocks a new
	 * payment.
	 */
	private static Path file(final ServerPlayer p, final BondLedger l) {
		return l.root.resolve("payments").resolve(p.getStringUUID() + ".nbt");
	}

	/**
	 * Serializes the full player state. pay uses it for the rollback snapshot and the journaled
	 * result, and recover uses it for its UUID check.
	 */
	private static CompoundTag profile(final ServerPlayer p) {
		var out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, p.registryAccess());
		p.saveWithoutId(out);
		return out.buildResult();
	}

	public static boolean pay(final ServerPlayer p, final BondLedger.Pet pet, final BondPlatform platform, final BondLedger ledger) throws IOException {
		BondRules.Trial trial = BondRules.trial(pet.tier);
		// A payment already in flight, shown by an existing journal, must be settled by recover
		// before another can start.
		if (p.experienceLevel < trial.levels() || !ArenaJournal.canCapture(p) || Files.exists(file(p, ledger))) {
			return false;
		}
		List<ItemStack> inventory = new ArrayList<>();
		for (int i = 0; i < 36; i++) {
			inventory.add(p.getInventory().getItem(i).copy());
		}
		// All costs draw from the same copied inventory, so a slot used up by one cost cannot also
		// pay for a later one. For example, a tier 1 cost of 4 diamonds takes 3 from one unlocked
		// slot and 1 from the next.
		for (BondRules.Cost cost : trial.materials()) {
			int left = cost.count();
			for (int i = 0; i < 36 && left > 0; i++) {
				if (!platform.unlocked(p, i)) {
					continue;
				}
				ItemStack item = inventory.get(i);
				// A stack matches only if its item and components equal a fresh default stack, so
				// renamed or otherwise modified items are not counted.
				if (ItemStack.isSameItemSameComponents(item, new ItemStack(cost.item()))) {
					int count = Math.min(left, item.getCount());
					item.shrink(count);
					left -= count;
				}
			}
			if (left > 0) {
				return false;
			}
		}
		CompoundTag before = profile(p);
		boolean pendingDurable = false;
		try {
			for (int i = 0; i < 36; i++) {
				p.getInventory().setItem(i, inventory.get(i));
			}
			p.giveExperienceLevels(-trial.levels());
			CompoundTag record = new CompoundTag();
			record.putInt("schema", 1); record.putString("owner", p.getStringUUID()); record.putString("pet", pet.id.toString());
			record.put("after", profile(p));
			// Once this write succeeds, the journal is treated as the record of the payment. A
			// later failure is left to recover and is not rolled back.
			BondLedger.write(file(p, ledger), record);
			pendingDurable = true;
			recover(p, ledger);
			return true;
		} catch (IOException | RuntimeException e) {
			if (!pendingDurable) {
				// The player is restored to the pre-payment snapshot only if the journal was never
				// written. This keeps the live state and the journal from disagreeing.
				p.load(TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), before));
			}
			throw e;
		}
	}

	public static void recover(final ServerPlayer p, final BondLedger ledger) throws IOException {
		Path path = file(p, ledger);
		if (!Files.exists(path)) {
			return;
		}
		CompoundTag t = BondLedger.read(path);
		if (t.getIntOr("schema", 0) != 1 || !t.getStringOr("owner", "").equals(p.getStringUUID())) {
			throw new IOException("Companion payment owner mismatch");
		}
		// The pet is looked up through account(), so a journal for an owner with no stored account
		// finds no pet and fails.
		BondLedger.Pet pet = ledger.account(p.getUUID()).pets.get(UUID.fromString(t.getStringOr("pet", "")));
		CompoundTag after = t.getCompoundOrEmpty("after");
		// The journal's UUID must equal the live player's, so a state captured from another player
		// is never applied.
		if (pet == null || after.isEmpty() || after.get("UUID") == null || !after.get("UUID").equals(profile(p).get("UUID"))) {
			throw new IOException("Missing or mismatched companion payment state");
		}
		// The paid flag is saved before the inventory is restored. A crash after this point
		// replays the same journal and sets the same flag again.
		pet.paid = true; ledger.save(ledger.account(p.getUUID()));
		ValueInput input = TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), after);
		// All 36 slots are cleared first, so slots that were empty in the journaled state end up
		// empty.
		for (int slot = 0; slot < 36; slot++) {
			p.getInventory().setItem(slot, ItemStack.EMPTY);
		}
		for (var stack : input.listOrEmpty("Inventory", ItemStackWithSlot.CODEC)) {
			if (stack.slot() >= 0 && stack.slot() < 36) {
				p.getInventory().setItem(stack.slot(), stack.stack().copy());
			}
		}
		p.setExperienceLevels(after.getIntOr("XpLevel", 0));
		p.totalExperience = after.getIntOr("XpTotal", 0);
		p.experienceProgress = after.getFloatOr("XpP", 0f);
		p.inventoryMenu.broadcastFullState();
		// Force a player save and confirm it on disk before clearing the payment journal.
		((ArenaPlayerListAccess) p.level().getServer().getPlayerList()).forestArenaSave(p);
		CompoundTag disk = BondLedger.read(p.level().getServer().getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(p.getStringUUID() + ".dat"));
		for (String key : List.of("UUID", "Inventory", "XpLevel", "XpTotal", "XpP")) {
			// Only these keys are compared. If any differs, the journal is kept and the exception
			// propagates, so the next recover tries again.
			if (!Objects.equals(disk.get(key), after.get(key))) {
				throw new IOException("Companion payment player save unconfirmed: " + key);
			}
		}
		Files.delete(path);
	}
}
