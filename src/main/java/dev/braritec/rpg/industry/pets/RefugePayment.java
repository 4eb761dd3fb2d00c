/*
 * Charges 3 levels, 4 amethyst shards and 1 glistering melon slice to put a charge on a pet's
 * bond, and records the paid state in a pending file under the ledger's payments folder. pay works
 * out the deduction on copies, applies it to the player and writes the pending record, then calls
 * recover. recover marks the pet charged, applies the recorded inventory and experience again,
 * forces a player save and checks it on disk before deleting the record. If the pending file still
 * exists, recover can run on its own to finish an interrupted payment, and pay refuses new
 * payments.
 */
package dev.braritec.rpg.industry.pets;

import dev.braritec.rpg.classarena.ArenaJournal;
import dev.braritec.rpg.classarena.mixin.ArenaPlayerListAccess;
import dev.braritec.rpg.companion.bond.BondLedger;
import dev.braritec.rpg.companion.bond.BondRules;
import dev.braritec.rpg.companion.bond.BondService;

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
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;

public final class RefugePayment {
    /**
     * One pending file per player, named by the player's UUID string.
     */
    private static Path file(ServerPlayer p, RefugeLedger l) { return l.root.resolve("payments").resolve(p.getStringUUID() + ".nbt"); }
    /**
     * Serializes the player's whole saved state; it is used both as the rollback snapshot and as
     * the expected paid state.
     */
    private static CompoundTag profile(ServerPlayer p) { var out = TagValueOutput.createWithContext(ProblemReporter.DISCARDING, p.registryAccess()); p.saveWithoutId(out); return out.buildResult(); }

    public static boolean pay(ServerPlayer p, RefugeLedger.Pet pet, RefugeLedger ledger) throws IOException {
        // Refuses while a pending file exists, so a player can have at most one unfinished
        // payment.
        if (p.experienceLevel < 3 || !ArenaJournal.canCapture(p) || Files.exists(file(p, ledger))) return false;
        // Deduct the cost from a copy first so nothing changes unless everything is affordable
        var inventory = new ArrayList<ItemStack>();
        // Only main inventory slots 0 to 35 are charged; armour and offhand are never read.
        for (int i = 0; i < 36; i++) inventory.add(p.getInventory().getItem(i).copy());
        for (BondRules.Cost cost : List.of(new BondRules.Cost(Items.AMETHYST_SHARD, 4), new BondRules.Cost(Items.GLISTERING_MELON_SLICE, 1))) {
            int left = cost.count();
            for (int i = 0; i < 36 && left > 0; i++) {
                // Slots for which BondService.unlocked returns false are neither counted nor
                // charged.
                if (!BondService.unlocked(p, i)) continue;
                ItemStack item = inventory.get(i);
                // Items are compared against a fresh default stack, so shards or melon slices with
                // changed components do not count. Example: slots holding 3 and 2 shards give 3,
                // leaving 1, then the second slot shrinks to 1.
                if (ItemStack.isSameItemSameComponents(item, new ItemStack(cost.item()))) {
                    int n = Math.min(left, item.getCount()); item.shrink(n); left -= n;
                }
            }
            if (left > 0) return false;
        }
        CompoundTag before = profile(p);
        boolean written = false;
        try {
            for (int i = 0; i < 36; i++) p.getInventory().setItem(i, inventory.get(i));
            p.giveExperienceLevels(-3);
            CompoundTag pending = new CompoundTag();
            pending.putInt("schema", 1); pending.putString("owner", p.getStringUUID()); pending.putString("pet", pet.id.toString());
            // written turns true only after the record is on disk, so a later failure inside
            // recover keeps the deduction and leaves the record for a retry.
            pending.put("after", profile(p)); BondLedger.write(file(p, ledger), pending); written = true;
            recover(p, ledger);
            return true;
        } catch (IOException | RuntimeException ex) {
            // Roll back only while no pending record exists; otherwise recover() finishes the payment later
            if (!written) p.load(TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), before));
            throw ex;
        }
    }

    public static void recover(ServerPlayer p, RefugeLedger ledger) throws IOException {
        Path path = file(p, ledger); if (!Files.exists(path)) return;
        CompoundTag t = BondLedger.read(path); var pet = ledger.pets.get(UUID.fromString(t.getStringOr("pet", "")));
        CompoundTag after = t.getCompoundOrEmpty("after");
        // Any mismatch in schema, owner, pet ownership or player UUID throws and leaves the file
        // in place, so no state is applied from a record for another player.
        if (t.getIntOr("schema", 0) != 1 || !t.getStringOr("owner", "").equals(p.getStringUUID()) || pet == null || !pet.owner.equals(p.getUUID()) || after.isEmpty() || after.get("UUID") == null || !after.get("UUID").equals(profile(p).get("UUID"))) throw new IOException("Refuge payment identity mismatch");
        // The charge is saved before the inventory is restored. A retry after a later failure sets
        // it again, which changes nothing more.
        pet.charged = true; ledger.save(pet);
        var input = TagValueInput.create(ProblemReporter.DISCARDING, p.registryAccess(), after);
        // Slots are cleared first, so any slot that is absent from the recorded inventory ends up
        // empty.
        for (int i = 0; i < 36; i++) p.getInventory().setItem(i, ItemStack.EMPTY);
        // Only entries for slots 0 to 35 are restored, matching what pay deducted.
        for (var stack : input.listOrEmpty("Inventory", ItemStackWithSlot.CODEC)) if (stack.slot() >= 0 && stack.slot() < 36) p.getInventory().setItem(stack.slot(), stack.stack().copy());
        p.setExperienceLevels(after.getIntOr("XpLevel", 0)); p.totalExperience = after.getIntOr("XpTotal", 0); p.experienceProgress = after.getFloatOr("XpP", 0f);
        // Pushes the rewritten inventory to the client, which would otherwise keep showing the old
        // stacks.
        p.inventoryMenu.broadcastFullState();
        ((ArenaPlayerListAccess) p.level().getServer().getPlayerList()).forestArenaSave(p);
        // The pending record is removed only once the saved player file matches the paid state
        CompoundTag disk = BondLedger.read(p.level().getServer().getWorldPath(LevelResource.PLAYER_DATA_DIR).resolve(p.getStringUUID() + ".dat"));
        // A key that differs from the recorded state throws, and the pending file stays for the
        // next recover.
        for (String key : List.of("UUID", "Inventory", "XpLevel", "XpTotal", "XpP")) if (!Objects.equals(disk.get(key), after.get(key))) throw new IOException("Refuge payment save unconfirmed: " + key);
        Files.delete(path);
    }

    private RefugePayment() {}
}
