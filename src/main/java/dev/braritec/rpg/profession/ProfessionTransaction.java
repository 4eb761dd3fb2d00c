/*
 * Applies a profession action to a server player as one unit: inventory, profession data, activity
 * tag, experience levels and health are changed in memory. The whole player record is then written
 * to a temporary file, read back, compared and atomically moved over the player's data file.
 * Callers build the new inventory on copies from inventory() with the take and give helpers, then
 * pass it to a commit overload; every overload funnels into the seven-argument form. On any
 * failure inside the save, the snapshots are restored, the supplied rollback runs, the player is
 * disconnected and the error is rethrown. commitSideEffects adds a per-call token to the activity
 * tag, so a later failure can be told apart from a failed save.
 */
package dev.braritec.rpg.profession;

import dev.braritec.rpg.settlement.CivicRuntime;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

public final class ProfessionTransaction {
    /**
     * Activity-tag key holding the random token of the latest commitSideEffects call; if it is
     * still in the live activity after a failure, the save reached disk.
     */
    private static final String EFFECT_COMMIT = "forest_paid_effect_commit";

    public static void commitSideEffects(ServerPlayer player, List<ItemStack> next,
            ProfessionMasteryData professions, CompoundTag activity, Runnable rollback) {
        Objects.requireNonNull(rollback);
        // The single-element array lets the lambda flip the flag. The once wrapper keeps the
        // rollback from running twice, because commit already runs it in its own catch block and
        // this method may run it again below.
        boolean[] restored = {false};
        Runnable once = () -> { if (!restored[0]) { rollback.run(); restored[0] = true; } };
        String token = UUID.randomUUID().toString();
        try {
            // An existing marker is refused when it is not a string tag or not canonical UUID
            // text; a non-UUID string makes UUID.fromString throw, which also lands in the catch.
            // A well-formed existing marker passes and is overwritten with the new token.
            boolean marked = activity.contains(EFFECT_COMMIT)
                    && (!(activity.get(EFFECT_COMMIT) instanceof net.minecraft.nbt.StringTag)
                        || !UUID.fromString(activity.getStringOr(EFFECT_COMMIT, "")).toString().equals(activity.getStringOr(EFFECT_COMMIT, "")));
            if (marked) throw new IllegalArgumentException("Paid effect commit marker");
            // Stamps a copy so the caller's tag is left as it was, and commits with zero levels
            // and zero health cost.
            CompoundTag stamped = activity.copy();
            stamped.putString(EFFECT_COMMIT, token);
            commit(player, next, professions, stamped, 0, 0.0F, once);
        } catch (RuntimeException failed) {
            boolean committed = false;
            // If commit restored the old activity, the token is gone; if it is still present, the
            // file move succeeded and only the work after the save failed.
            try { committed = token.equals(ProfessionWork.activity(player).getStringOr(EFFECT_COMMIT, "")); }
            catch (RuntimeException unavailable) { failed.addSuppressed(unavailable); }
            // The paid effect is already on disk, so rolling back would undo a persisted change;
            // the failure is logged and swallowed instead.
            if (committed) {
                org.slf4j.LoggerFactory.getLogger("ForestTransactions")
                        .warn("Native paid effect saved; subsequent synchronization failed ({})",
                                failed.getClass().getSimpleName());
                return;
            }
            try { once.run(); } catch (RuntimeException rollbackFailed) { failed.addSuppressed(rollbackFailed); }
            throw failed;
        }
    }

    public static List<ItemStack> inventory(ServerPlayer player) {
        ArrayList<ItemStack> out = new ArrayList<>();
        // Copies every container slot, not only the first 36, so the snapshot can later be written
        // back slot for slot.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) out.add(player.getInventory().getItem(i).copy());
        return out;
    }

    /**
     * Removes count matching items from the first 36 slots, earliest slot first, shrinking the
     * listed stacks in place; on false the list keeps whatever was already removed.
     */
    public static boolean take(List<ItemStack> slots, net.minecraft.world.item.Item item, int count) {
        for (int i = 0; i < 36 && count > 0; i++) {
            ItemStack s = slots.get(i);
            if (ProfessionQuality.ordinaryCommissionItem(s, item)) { int n = Math.min(count, s.getCount()); s.shrink(n); count -= n; }
        }
        return count == 0;
    }

    /**
     * Pass 0 tops up non-empty stacks with the same item and components, and pass 1 fills empty
     * slots. Example: 70 of a 64-max item with a matching stack of 60: pass 0 adds 4, then pass 1
     * puts 64 in the first empty slot and 2 in the next. Returns false if anything could not be
     * placed, with the rest already placed.
     */
    public static boolean give(List<ItemStack> slots, ItemStack result) {
        ItemStack left = result.copy();
        for (int pass = 0; pass < 2; pass++) for (int i = 0; i < 36 && !left.isEmpty(); i++) {
            ItemStack s = slots.get(i);
            if (pass == 0 && (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, left))) continue;
            if (pass == 1 && !s.isEmpty()) continue;
            // n is zero for a full matching stack, which is then skipped.
            int n = Math.min(left.getCount(), left.getMaxStackSize() - s.getCount());
            if (n <= 0) continue;
            if (s.isEmpty()) slots.set(i, left.copyWithCount(n)); else s.grow(n);
            left.shrink(n);
        }
        return left.isEmpty();
    }

    private static boolean unlocked(ServerPlayer player, int slot) {
        // With no platform registered, every slot counts as unlocked.
        return CivicRuntime.platform() == null || CivicRuntime.platform().unlocked(player, slot);
    }

    /**
     * Same as the list-only take, but skips slots the platform reports as locked.
     */
    public static boolean take(ServerPlayer player, List<ItemStack> slots, net.minecraft.world.item.Item item, int count) {
        for (int i = 0; i < 36 && count > 0; i++) if (unlocked(player, i)) {
            ItemStack s = slots.get(i);
            if (ProfessionQuality.ordinaryCommissionItem(s, item)) { int n = Math.min(count, s.getCount()); s.shrink(n); count -= n; }
        }
        return count == 0;
    }

    /**
     * Same as the list-only give, but never places into locked slots.
     */
    public static boolean give(ServerPlayer player, List<ItemStack> slots, ItemStack result) {
        ItemStack left = result.copy();
        for (int pass = 0; pass < 2; pass++) for (int i = 0; i < 36 && !left.isEmpty(); i++) {
            if (!unlocked(player, i)) continue;
            ItemStack s = slots.get(i);
            if (pass == 0 && (s.isEmpty() || !ItemStack.isSameItemSameComponents(s, left))) continue;
            if (pass == 1 && !s.isEmpty()) continue;
            int n = Math.min(left.getCount(), left.getMaxStackSize() - s.getCount());
            if (n <= 0) continue;
            if (s.isEmpty()) slots.set(i, left.copyWithCount(n)); else s.grow(n);
            left.shrink(n);
        }
        return left.isEmpty();
    }

    public static void commit(ServerPlayer player, List<ItemStack> next,
            ProfessionMasteryData professions, CompoundTag activity) {
        commit(player, next, professions, activity, 0);
    }

    public static void commit(ServerPlayer player, List<ItemStack> next,
            ProfessionMasteryData professions, CompoundTag activity, int levels) {
        commit(player, next, professions, activity, levels, 0.0F);
    }

    public static void commit(ServerPlayer player, List<ItemStack> next,
            ProfessionMasteryData professions, CompoundTag activity, int levels, float healthCost) {
        commit(player, next, professions, activity, levels, healthCost, () -> {});
    }

    public static void commit(ServerPlayer player, List<ItemStack> next, ProfessionMasteryData professions,
            CompoundTag activity, int levels, float healthCost, Runnable rollbackSideEffects) {
        java.util.Objects.requireNonNull(rollbackSideEffects);
        // Rejects negative levels and more levels than the player holds.
        if (levels < 0 || player.experienceLevel < levels) throw new IllegalArgumentException("Insufficient real enchantment levels");
        // Health cost must be finite, non-negative and strictly below current health, so the
        // payment cannot bring health to zero: at health 10 a cost of 10 is refused, while 9.5
        // leaves 0.5.
        if (!Float.isFinite(healthCost) || healthCost < 0.0F
                || healthCost > 0.0F && (!player.isAlive() || player.getHealth() <= healthCost))
            throw new IllegalArgumentException("Invalid voluntary life payment");
        // Snapshots taken before any change, used by the catch block to put the player back.
        int previousLevel = player.experienceLevel, previousTotal = player.totalExperience;
        float previousProgress = player.experienceProgress;
        float previousHealth = player.getHealth();
        List<ItemStack> old = inventory(player);
        ProfessionMasteryData before = ProfessionWork.data(player);
        CompoundTag oldActivity = ProfessionWork.activity(player).copy();
        boolean saved = false; Path tmp = null;
        try {
            if (healthCost > 0.0F) player.setHealth(previousHealth - healthCost);
            // Levels are spent before the player file is written; the catch block restores them on failure.
            if (levels > 0) player.giveExperienceLevels(-levels);
            // Only the first next.size() slots are overwritten.
            for (int i = 0; i < next.size(); i++) player.getInventory().setItem(i, next.get(i));
            ProfessionWork.store(player, professions, activity);
            Path dir = player.level().getServer().getWorldPath(LevelResource.PLAYER_DATA_DIR);
            Files.createDirectories(dir);
            net.minecraft.world.level.storage.TagValueOutput out = net.minecraft.world.level.storage.TagValueOutput
                    .createWithContext(net.minecraft.util.ProblemReporter.DISCARDING, player.registryAccess());
            // Serialises the player after the changes above, so the file holds the new state.
            player.saveWithoutId(out);
            CompoundTag expected = out.buildResult();
            tmp = Files.createTempFile(dir, player.getStringUUID() + "-profession-", ".dat.tmp");
            net.minecraft.nbt.NbtIo.writeCompressed(expected, tmp);
            try (java.nio.channels.FileChannel file = java.nio.channels.FileChannel.open(tmp,
                    java.nio.file.StandardOpenOption.WRITE)) { file.force(true); }
            // The read-back is limited to 16 MiB of NBT and must equal what was serialised, or the
            // move never happens.
            CompoundTag verified = net.minecraft.nbt.NbtIo.readCompressed(tmp,
                    net.minecraft.nbt.NbtAccounter.create(16L * 1024 * 1024));
            if (!expected.equals(verified)) throw new IllegalStateException("Incomplete player document");
            // The atomic replace leaves the player file as either the old version or the complete
            // new one.
            Files.move(tmp, dir.resolve(player.getStringUUID() + ".dat"),
                    java.nio.file.StandardCopyOption.ATOMIC_MOVE, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            saved = true;
        } catch (Exception e) {
            if (!saved) {
                try {
                    // Experience fields are assigned directly so the exact level, total and
                    // progress come back.
                    for (int i = 0; i < old.size(); i++) player.getInventory().setItem(i, old.get(i));
                    ProfessionWork.store(player, before, oldActivity);
                    player.experienceLevel = previousLevel;
                    player.totalExperience = previousTotal;
                    player.experienceProgress = previousProgress;
                    if (healthCost > 0.0F) player.setHealth(previousHealth);
                } finally {
                    // Runs in finally, so side effects are rolled back even if restoring the
                    // player throws; a failure of the rollback itself is attached to e.
                    try { rollbackSideEffects.run(); }
                    catch (RuntimeException rollbackFailed) { e.addSuppressed(rollbackFailed); }
                }
            }
            // The player is disconnected before the error is rethrown, wrapped.
            player.connection.disconnect(Component.translatable("profession.braritec_rpg.transaction_failed"));
            throw new IllegalStateException("Profession atomic transaction failed", e);
        } finally { if (tmp != null) try { Files.deleteIfExists(tmp); } catch (IOException ignored) {} }
        // Reached only after a successful save; exceptions from here on propagate without any
        // restore.
        player.getInventory().setChanged(); player.inventoryMenu.broadcastFullState();
        ProfessionWork.reconcile(player);
    }

    private ProfessionTransaction() {}
}
