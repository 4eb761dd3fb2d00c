/*
 * Lets a player hand in fresh food toward an active provisions village commission in two steps.
 * First, deliver takes items from the held stack and, in the same committed transaction, stores a
 * JSON receipt in the player's activity data. Then reconcile passes every receipt that matches the
 * active commission on to the commission state. A receipt counts as credited once its proof
 * appears in the commission's evidence, and pending reports receipts that are not yet credited.
 * Failures are logged at a limited rate per player, and stored receipts remain for later
 * reconciliation.
 */
package dev.braritec.rpg.nutrition;

import com.google.gson.Gson;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.economy.VillageCommission;
import dev.braritec.rpg.economy.VillageCommissionState;
import dev.braritec.rpg.economy.VillageCommissionType;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.slf4j.LoggerFactory;

/** Stores provision receipts in the player's activity data and credits them to the active commission. */
public final class FreshProvisions {
    private static final String KEY = "fresh_provision_receipts";
    private static final Gson JSON = new Gson();
    /**
     * Holds the next game tick at which each player may log again; weak keys let departed player
     * objects be collected.
     */
    private static final Map<ServerPlayer, Long> WARNED = new WeakHashMap<>();

    private static void warning(ServerPlayer player, RuntimeException error) {
        long tick = player.level().getGameTime();
        // Logs at most once per 1200 game ticks per player and silently drops failures in between.
        if (tick < WARNED.getOrDefault(player, 0L)) return;
        WARNED.put(player, tick + 1_200L);
        LoggerFactory.getLogger("ForestFreshness").error(
                "Fresh provision receipts retained without another charge ({})",
                error.getClass().getSimpleName());
    }

    /**
     * origin ties the receipt to one freshness clock, proof is the token recorded as evidence, and
     * units is the progress the receipt carries.
     */
    public record Receipt(String origin, String village, long accepted, long expires,
            long proof, int units) {
        public Receipt {
            // Throws when origin is not a UUID string, so a malformed origin fails here just like
            // the range checks below.
            UUID.fromString(origin);
            if (village == null || village.isBlank() || village.length() > 512
                    || accepted < 0 || expires <= accepted
                    || expires > Long.MAX_VALUE - 24_000 || units < 1 || units > 24) {
                throw new IllegalArgumentException("Provision receipt");
            }
        }
    }
    private static List<Receipt> read(ServerPlayer player) {
        // A player with no stored receipts reads as an empty JSON array.
        String raw = ProfessionWork.activity(player).getStringOr(KEY, "[]");
        if (raw.length() > 32_768) throw new IllegalArgumentException("Provision receipt size");
        Receipt[] values = JSON.fromJson(raw, Receipt[].class);
        // A JSON null decodes to null and is rejected, as is a list of more than 96 receipts; the
        // callers catch these exceptions.
        if (values == null || values.length > 96) {
            throw new IllegalArgumentException("Provision receipt capacity");
        }
        return List.of(values);
    }

    public static void reconcile(ServerPlayer player) {
        // Does nothing before profession data is ready, for invalid profession data, or when no
        // receipt was ever stored.
        if (!ProfessionWork.ready() || ProfessionWork.invalid(player)
                || !ProfessionWork.activity(player).contains(KEY)) return;
        try {
            VillageCommissionState state = VillageCommissionState.get(player.level().getServer());
            VillageCommission active = state.active(player.getStringUUID());
            if (active == null || active.type() != VillageCommissionType.PROVISIONS) return;
            FreshnessClock clock = FreshnessClock.get(player.level().getServer()).orElse(null);
            if (clock == null) return;
            long now = clock.now(player.level().getServer());
            // Credits nothing to a commission that has expired in freshness-clock time.
            if (active.expired(now)) return;
            for (Receipt receipt : read(player)) {
                // A receipt only counts toward the exact commission it was written for: same clock
                // origin, village, accepted tick and expiry tick.
                if (receipt.origin.equals(clock.origin) && receipt.village.equals(active.villageKey())
                        && receipt.accepted == active.acceptedTick() && receipt.expires == active.expiresTick()) {
                    // Receipts stay stored after being passed on, so every call offers each
                    // matching receipt again along with its proof.
                    state.advance(player.getStringUUID(), VillageCommissionType.PROVISIONS,
                            receipt.village, receipt.units, receipt.proof);
                }
            }
        } catch (RuntimeException invalid) {
            warning(player, invalid);
        }
    }

    public static void clear(MinecraftServer server) {
        // Drops the warning timers of players who belong to the stopped server.
        WARNED.keySet().removeIf(player -> player.level().getServer() == server);
    }

    public static boolean pending(ServerPlayer player) {
        if (!ProfessionWork.ready() || !ProfessionWork.activity(player).contains(KEY)) return false;
        reconcile(player);
        try {
            VillageCommission active = VillageCommissionState.get(player.level().getServer()).active(player.getStringUUID());
            if (active == null || active.type() != VillageCommissionType.PROVISIONS) return false;
            var clock = FreshnessClock.get(player.level().getServer()).orElse(null);
            // Without a clock the receipts cannot be checked, so they are reported as still
            // pending.
            if (clock == null) return true;
            // True while some receipt for the current commission has a proof that the commission
            // has not yet recorded as evidence.
            return read(player).stream().anyMatch(receipt -> receipt.origin.equals(clock.origin)
                    && receipt.village.equals(active.villageKey()) && receipt.accepted == active.acceptedTick()
                    && !active.evidence().contains(receipt.proof));
        } catch (RuntimeException invalid) {
            warning(player, invalid);
            // Unreadable receipts are also treated as pending.
            return true;
        }
    }

    public static boolean deliver(ServerPlayer player, InteractionHand hand) {
        var server = player.level().getServer();
        ItemStack held = player.getItemInHand(hand);
        // Marked food is still intercepted while freshness is disabled or has no clock; a paused
        // message is shown instead of the food falling through to normal use.
        if (Freshness.marked(held) && (FreshnessConfig.get(server).filter(FreshnessConfig::enabled).isEmpty()
                || FreshnessClock.get(server).isEmpty())) {
            player.sendOverlayMessage(Component.translatable("freshness.braritec_rpg.paused"));
            return true;
        }
        // Returns false only for items that are not fresh; every later path returns true, so the
        // interaction is handled here even when nothing is delivered.
        if (!Freshness.fresh(server, held)) return false;
        if (player.isCreative() || !ProfessionWork.safe(player)
                || !ArtifactRuntime.context(player) || AccountRuntime.blocked(player)
                || TutorialService.borrowed(player) || EconomyJournal.locked(player)
                || !LivingTools.inventoryAccess(player, hand == InteractionHand.MAIN_HAND
                    ? player.getInventory().getSelectedSlot() : 40)) {
            player.sendOverlayMessage(Component.translatable("freshness.braritec_rpg.busy"));
            return true;
        }
        // Credits earlier receipts first, so progress and evidence are current before the
        // remaining need is computed.
        reconcile(player);
        VillageCommissionState state = VillageCommissionState.get(server);
        VillageCommission active = state.active(player.getStringUUID());
        if (active == null || active.type() != VillageCommissionType.PROVISIONS
                || active.complete() || active.expired(server.overworld().getGameTime())) return true;
        try {
            FreshnessClock clock = FreshnessClock.get(server).orElseThrow();
            long now = clock.now(server);
            // Also judges commission expiry in freshness-clock time, as reconcile does, so no item
            // is taken for a receipt that reconcile would never credit.
            if (active.expired(now)) return true;
            ArrayList<Receipt> receipts = new ArrayList<>(read(player).stream()
                    .filter(receipt -> now <= receipt.expires + 24_000L).toList());
            // An uncredited receipt for this commission blocks new deliveries, so further items
            // are not taken while a credit is still outstanding.
            if (receipts.stream().anyMatch(receipt -> receipt.origin.equals(clock.origin)
                    && receipt.village.equals(active.villageKey()) && receipt.accepted == active.acceptedTick()
                    && !active.evidence().contains(receipt.proof))) {
                player.sendOverlayMessage(Component.translatable("freshness.braritec_rpg.recovery"));
                return true;
            }
            // One more receipt would break the 96-receipt limit that read enforces.
            if (receipts.size() >= 96) {
                player.sendOverlayMessage(Component.translatable("freshness.braritec_rpg.recovery"));
                return true;
            }
            int factor = FreshnessConfig.get(server).orElseThrow().provisionUnits();
            // Takes the fewest items that cover the remaining progress, rounding up and capping by
            // the stack size. For example, target 10, progress 3 and factor 4 give (7 + 3) / 4 = 2
            // items and min(7, 8) = 7 units.
            int count = Math.min(held.getCount(), (active.target() - active.progress() + factor - 1) / factor);
            int units = Math.min(active.target() - active.progress(), count * factor);
            // Nothing is taken when the stack is empty or no progress remains.
            if (count < 1) return true;
            var inventory = ProfessionTransaction.inventory(player);
            int slot = hand == InteractionHand.MAIN_HAND ? player.getInventory().getSelectedSlot() : 40;
            // The slot in the transaction inventory must still equal the held stack; otherwise
            // nothing is taken.
            if (!ItemStack.matches(inventory.get(slot), held)) return true;
            // Removes items from the transaction inventory, which is committed together with the
            // new receipt list.
            inventory.get(slot).shrink(count);
            long proof;
            // Draws random values until one is not already in the evidence, so a new receipt never
            // looks already credited.
            do {
                proof = ThreadLocalRandom.current().nextLong();
            } while (active.evidence().contains(proof));
            receipts.add(new Receipt(clock.origin, active.villageKey(), active.acceptedTick(),
                    active.expiresTick(), proof, units));
            String encoded = JSON.toJson(receipts);
            // Checked before the commit, so an oversized list aborts before anything is committed.
            if (encoded.length() > 32_768) throw new IllegalArgumentException("Provision receipt limit");
            // Edits a copy of the activity data, so the receipt is stored only by the commit,
            // together with the item removal.
            CompoundTag activityCopy = ProfessionWork.activity(player).copy();
            activityCopy.putString(KEY, encoded);
            ProfessionTransaction.commit(player, inventory, ProfessionWork.data(player), activityCopy);
            // Credits the receipt just written. If its proof is missing from the evidence
            // afterwards, the player sees the recovery message and the receipt waits for a later
            // reconcile.
            reconcile(player);
            VillageCommission updated = state.active(player.getStringUUID());
            player.sendOverlayMessage(Component.translatable(
                    updated != null && updated.evidence().contains(proof)
                        ? updated.complete() ? "freshness.braritec_rpg.complete"
                        : "freshness.braritec_rpg.delivered" : "freshness.braritec_rpg.recovery",
                    count, units));
            return true;
        } catch (RuntimeException rejected) {
            player.sendOverlayMessage(Component.translatable("freshness.braritec_rpg.recovery"));
            warning(player, rejected);
            return true;
        }
    }

    private FreshProvisions() {}
}
