/*
 * Runs mill machines on the server. tick handles each machine: batchTick first advances an open
 * manual batch for its operator, and otherwise a staggered automatic step is paid for through
 * ElectricService. Both paths end in advance, which keeps the recipe, step progress and a
 * per-worker hand-step count in string and number fields on the block's ElectricNode. manual opens
 * a batch only after reason returns null, and release closes it. Receipts are written when one
 * worker drives a whole recipe by hand, and credit turns them into profession evidence.
 */
package dev.braritec.rpg.industry.mill;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.FeriaLivingProjects;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.electric.ElectricBlock;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricStatus;
import dev.braritec.rpg.industry.living.LivingSituations;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** Server-side milling: manual batches, drive-powered steps and work receipts. */
public final class MillRuntime {
    /**
     * Spends manual effort. Until energy installs a spender this always returns false, so any
     * non-creative manual step ends with effort_missing.
     */
    private static java.util.function.BiPredicate<ServerPlayer, Integer> effort = (p, n) -> false;
    /**
     * Checks effort without spending it. reason uses it before a batch opens, and it passes by
     * default.
     */
    private static java.util.function.BiPredicate<ServerPlayer, Integer> availableEffort = (p, n) -> true;

    /** Ties an open manual batch to the player who started it. */
    private record ManualLease(String batch, java.lang.ref.WeakReference<ServerPlayer> actor) {}
    /**
     * Leases are keyed weakly by block entity. batchTick interrupts any batch unless this map
     * holds a lease with the node's batch id and the same player object.
     */
    private static final Map<ElectricBlockEntity, ManualLease> LIVE_LEASES = new WeakHashMap<>();
    private MillRuntime() {}
    /**
     * A null argument throws before assignment, so the previous spender stays in place.
     */
    public static void energy(java.util.function.BiPredicate<ServerPlayer, Integer> spend) {
        effort = Objects.requireNonNull(spend);
    }
    public static void energy(java.util.function.BiPredicate<ServerPlayer, Integer> spend,
            java.util.function.BiPredicate<ServerPlayer, Integer> available) {
        energy(spend);
        availableEffort = Objects.requireNonNull(available);
    }

    /**
     * All mill message keys share this prefix, so text("paused") resolves to
     * mill.braritec_rpg.paused.
     */
    public static MutableComponent text(String key, Object... arguments) { return Component.translatable("mill.braritec_rpg." + key, arguments); }
    /**
     * Every check must hold: same level as the player, a mill machine kind, still in reach, a live
     * non-spectator server player, not account-blocked, artifact context or the tutorial example
     * station, and no economy-journal lock.
     */
    public static boolean access(ElectricBlockEntity blockEntity, Player player) {
        return blockEntity.getLevel() == player.level() && MillRecipes.machine(blockEntity.kind())
                && blockEntity.stillValid(player) && player instanceof ServerPlayer actor
                && player.isAlive() && !player.isSpectator()
                && !AccountRuntime.blocked(actor)
                && (ArtifactRuntime.context(actor) || TutorialService.exampleStation(actor, blockEntity.getBlockPos()))
                && !EconomyJournal.locked(actor);
    }

    /**
     * Takes one work step and returns true. It returns false, changing nothing, when there is no
     * node, a transfer is running, the node is off, the next step is not yet due, no recipe is
     * selected or the output does not fit.
     */
    private static boolean advance(ServerLevel level, ElectricBlockEntity blockEntity, MillConfig config, ServerPlayer worker) {
        ElectricNode node = blockEntity.node();
        if (node == null || blockEntity.transferring() || !node.enabled()
                || node.number("mill_next") > level.getGameTime()) return false;
        MillRecipes.Recipe recipe = MillRecipes.select(blockEntity);
        if (recipe == null || !MillRecipes.fits(blockEntity, recipe)) return false;
        // A recipe different from the stored one restarts progress and the hand-step count, so
        // steps never carry over between recipes.
        if (!node.string("mill_recipe").equals(recipe.id())) {
            node.string("mill_recipe", recipe.id());
            node.number("mill_progress", 0);
            node.number("mill_manual", 0);
            node.string("mill_worker", "");
        }
        // The same worker adds one to mill_manual and a different worker restarts it at 1. An
        // automatic or creative step resets it to 0.
        if (worker != null && !worker.isCreative()) {
            node.number("mill_manual", worker.getStringUUID().equals(node.string("mill_worker"))
                    ? node.number("mill_manual") + 1 : 1);
            node.string("mill_worker", worker.getStringUUID());
        } else {
            node.number("mill_manual", 0);
            node.string("mill_worker", "");
        }
        long progress = node.number("mill_progress") + 1;
        // Every step, manual or driven, schedules the next one stepTicks later. visual reads this
        // field to show the machine as active.
        node.number("mill_next", level.getGameTime() + config.stepTicks());
        if (progress >= config.steps()) {
            MillRecipes.complete(blockEntity, recipe);
            FeriaLivingProjects.produced(level, blockEntity.getBlockPos(), recipe.id());
            LivingSituations.produced(level, blockEntity.getBlockPos(), recipe.id());
            node.number("mill_progress", 0);
            // A receipt needs every step of this recipe done by this worker. With steps 4, step 1
            // by B and steps 2 to 4 by A leave the count at 3, and 3 is below 4, so no receipt is
            // written.
            if (worker != null && !worker.isCreative() && node.number("mill_manual") >= config.steps()) {
                dev.braritec.rpg.tutorial.ContextTutorial.observed(worker, "mill");
            }
            if (worker != null && !worker.isCreative()
                    && node.number("mill_manual") >= config.steps()) {
                int credit = freeCredit(node);
                // reason and batchTick both stop a non-creative worker when all eight slots are
                // full, which keeps this from firing on the manual path.
                if (credit < 0) throw new IllegalStateException("Manual mill receipt capacity");
                // A receipt is the worker's UUID, a separator and a fresh random UUID that credit
                // later passes on as the receipt id.
                node.string("mill_credit_" + credit, worker.getStringUUID() + "|" + UUID.randomUUID());
            }
            node.number("mill_manual", 0);
            node.string("mill_worker", "");
            // The sound follows the machine kind: one for the screw press, one for the spinning
            // wheel and one for every other mill kind.
            level.playSound(null, blockEntity.getBlockPos(),
                    blockEntity.kind().equals(PressCatalog.KIND) ? net.minecraft.sounds.SoundEvents.PISTON_CONTRACT
                            : blockEntity.kind().equals("spinning_wheel")
                            ? net.minecraft.sounds.SoundEvents.UI_LOOM_TAKE_RESULT
                            : net.minecraft.sounds.SoundEvents.UI_STONECUTTER_TAKE_RESULT,
                    net.minecraft.sounds.SoundSource.BLOCKS, 0.5F, 0.9F);
        } else {
            node.number("mill_progress", progress);
        }
        node.string("state", worker == null ? "working" : "manual_work");
        blockEntity.setChanged();
        // Redeems this worker's receipts at once, including one just written above, so the slots
        // normally empty again within the same step.
        if (worker != null && !worker.isCreative()) credit(blockEntity, worker);
        return true;
    }

    /**
     * Returns the first empty slot of the eight receipt slots, or -1 when all are taken.
     */
    private static int freeCredit(ElectricNode node) {
        for (int slot = 0; slot < 8; slot++) if (node.string("mill_credit_" + slot).isEmpty()) return slot;
        return -1;
    }

    /**
     * Turns each of this worker's receipts into profession evidence and clears its slot. Receipts
     * of other players, and ones whose tail is not a valid UUID, stay as they are.
     */
    private static void credit(ElectricBlockEntity blockEntity, ServerPlayer worker) {
        ElectricNode node = blockEntity.node();
        if (node == null) return;
        for (int slot = 0; slot < 8; slot++) {
            String key = "mill_credit_" + slot;
            String value = node.string(key);
            if (!value.startsWith(worker.getStringUUID() + "|")) continue;
            // Receipt id follows the 36-character player UUID and the separator.
            String recipe = value.substring(37);
            try { UUID.fromString(recipe); } catch (IllegalArgumentException ignored) { continue; }
            dev.braritec.rpg.profession.ProfessionEvidence.completed(worker,
                    MillRecipes.profession(blockEntity.kind()), MillRecipes.workAction(blockEntity.kind()), recipe, 3);
            node.string(key, "");
            blockEntity.setChanged();
        }
    }

    /**
     * Only opens a batch; the steps happen later in batchTick. When reason refuses, the player
     * sees that key with the manual effort as its argument, and nothing changes.
     */
    public static boolean manual(ElectricBlockEntity blockEntity, ServerPlayer worker) {
        String denied = reason(blockEntity, worker);
        if (denied != null) {
            worker.sendOverlayMessage(text(denied, MillConfig.get(worker.level().getServer()).orElse(MillConfig.DEFAULT).manualEffort()));
            return false;
        }
        ElectricNode node = blockEntity.node();
        // reason has already returned settings_paused when the config is missing, so this is
        // present here.
        MillConfig config = MillConfig.get(worker.level().getServer()).orElseThrow();
        // Leftover receipts for this player are redeemed before the new batch starts.
        if (!worker.isCreative()) credit(blockEntity, worker);
        node.string("mill_batch", UUID.randomUUID().toString());
        node.string("mill_operator", worker.getStringUUID());
        // The lease carries the same batch id as the node, and batchTick compares the two.
        LIVE_LEASES.put(blockEntity, new ManualLease(node.string("mill_batch"), new java.lang.ref.WeakReference<>(worker)));
        MillRecipes.Recipe selected = MillRecipes.select(blockEntity);
        // reason already returned a blocked key when no recipe is selected, so selected is
        // non-null here. A recipe change resets the step fields just as advance does.
        if (!node.string("mill_recipe").equals(selected.id())) {
            node.string("mill_recipe", selected.id());
            node.number("mill_progress", 0);
            node.number("mill_manual", 0);
            node.string("mill_worker", "");
        }
        // The first hand step comes one full stepTicks after opening. With stepTicks 20 and steps
        // 4, the result is made about 80 ticks later if no step is refused.
        node.number("mill_next", worker.level().getGameTime() + config.stepTicks());
        node.string("state", "manual_work");
        blockEntity.setChanged();
        return true;
    }

    /**
     * Returns the key of the first check that fails, or null when a manual batch may open. The
     * order decides which key the player sees, so a spectator gets context before any permission
     * or settings message.
     */
    public static String reason(ElectricBlockEntity blockEntity, ServerPlayer worker) {
        if (worker.isSpectator() || !worker.isAlive()
                || !(ArtifactRuntime.context(worker) || TutorialService.exampleStation(worker, blockEntity.getBlockPos()))) return "context";
        if (!blockEntity.viewValid(worker) || AccountRuntime.blocked(worker)) return "permission";
        if (blockEntity.transferring() || EconomyJournal.locked(worker)) return "recovery";
        if (!access(blockEntity, worker)) return "permission";
        Optional<MillConfig> rawConfig = MillConfig.get(worker.level().getServer());
        if (rawConfig.isEmpty() || !MillRecipes.available(blockEntity)) return "settings_paused";
        ElectricNode node = blockEntity.node();
        if (!rawConfig.get().enabled()) return "settings_paused";
        if (node.number("disabled") != 0) return "paused";
        if (node.number("signal_blocked") != 0) return "signal_paused";
        // Any open batch blocks a second one, even another player's.
        if (!node.string("mill_batch").isEmpty()) return "manual_work";
        MillRecipes.Recipe recipe = MillRecipes.select(blockEntity);
        if (recipe == null) return MillRecipes.blocked(blockEntity);
        if (!MillRecipes.fits(blockEntity, recipe)) return "output_full";
        // A step still waiting from either path refuses with working.
        if (node.number("mill_next") > worker.level().getGameTime()) return "working";
        // Creative players skip the receipt and effort checks because they earn no receipts and
        // spend no effort.
        if (!worker.isCreative() && freeCredit(node) < 0) return "receipts_full";
        // This only tests availability; batchTick spends effort separately for each step.
        if (!worker.isCreative() && !availableEffort.test(worker, rawConfig.get().manualEffort())) return "effort_missing";
        return null;
    }

    /** Maps the observed electric status of the drive to a mill message key. */
    public static String driveReason(ElectricBlockEntity blockEntity) {
        // Disabled and signal-blocked states win over the electric status, and any status not
        // listed maps to unobserved.
        if (!(blockEntity.getLevel() instanceof ServerLevel level)
                || blockEntity.node() == null) return "unobserved";
        ElectricNode node = blockEntity.node();
        if (node.number("disabled") != 0) return "paused";
        if (node.number("signal_blocked") != 0) return "signal_paused";
        return switch (ElectricStatus.observedReason(level, node)) {
            case "no_battery", "battery_missing" -> "no_connection";
            case "charge_low" -> "battery_empty";
            case "power_limit" -> "power_limit";
            case "network_limit" -> "network_limit";
            case "ready", "powered", "charging_reserve" -> "reserve_ready";
            default -> "unobserved";
        };
    }

    public static boolean ownsBatch(ElectricBlockEntity blockEntity, ServerPlayer worker) {
        ElectricNode node = blockEntity.node();
        return node != null && !node.string("mill_batch").isEmpty()
                && node.string("mill_operator").equals(worker.getStringUUID());
    }

    /**
     * Only the operator can cancel. release leaves mill_progress alone, so steps already done
     * carry on into the next batch or drive step.
     */
    public static void cancel(ElectricBlockEntity blockEntity, ServerPlayer worker, boolean notify) {
        if (!ownsBatch(blockEntity, worker)) return;
        release(blockEntity, "manual_cancelled");
        if (notify) worker.sendOverlayMessage(text("manual_cancelled"));
    }

    private static void release(ElectricBlockEntity blockEntity, String state) {
        LIVE_LEASES.remove(blockEntity);
        ElectricNode node = blockEntity.node();
        node.string("mill_batch", "");
        node.string("mill_operator", "");
        node.string("state", state);
        blockEntity.setChanged();
    }

    /**
     * Returns false only when no batch is open, letting tick fall through to automatic work. Any
     * open batch takes the whole tick, even while it waits for its next step.
     */
    private static boolean batchTick(ServerLevel level, ElectricBlockEntity blockEntity, MillConfig config) {
        ElectricNode node = blockEntity.node();
        if (node.string("mill_batch").isEmpty()) return false;
        ServerPlayer worker = null;
        // An empty or malformed operator string leaves worker null, which ends the batch below.
        try { worker = level.getServer().getPlayerList().getPlayer(UUID.fromString(node.string("mill_operator"))); }
        catch (IllegalArgumentException ignored) {}
        ManualLease live = LIVE_LEASES.get(blockEntity);
        // The batch stays live only while the same player object holds a lease with this batch id,
        // still passes access, keeps the mill menu open, and both the config and the node are
        // enabled.
        boolean alive = worker != null && live != null && live.actor().get() == worker
                && live.batch().equals(node.string("mill_batch"))
                && access(blockEntity, worker) && MillMenu.using(blockEntity, worker)
                && config.enabled() && node.enabled();
        if (!alive) {
            release(blockEntity, "manual_interrupted");
            if (worker != null) worker.sendOverlayMessage(text("manual_interrupted"));
            return true;
        }
        MillRecipes.Recipe recipe = MillRecipes.select(blockEntity);
        // A missing recipe reports its blocked key and full output reports output_full. A recipe
        // other than the one the batch started with interrupts the batch.
        String interruption = recipe == null ? MillRecipes.blocked(blockEntity)
                : (!MillRecipes.fits(blockEntity, recipe) ? "output_full"
                : (!recipe.id().equals(node.string("mill_recipe")) ? "manual_interrupted" : null));
        if (interruption != null) {
            release(blockEntity, interruption);
            worker.sendOverlayMessage(text(interruption));
            return true;
        }
        if (node.number("mill_next") > level.getGameTime()) return true;
        // Receipt space is checked before effort is spent, so a refused step costs nothing.
        if (!worker.isCreative() && freeCredit(node) < 0) {
            release(blockEntity, "receipts_full");
            worker.sendOverlayMessage(text("receipts_full"));
            return true;
        }
        // effort both checks and spends, and a false result stops the batch without a step.
        if (!worker.isCreative() && !effort.test(worker, config.manualEffort())) {
            release(blockEntity, "effort_missing");
            worker.sendOverlayMessage(text("effort_missing", config.manualEffort()));
            return true;
        }
        // mill_next is already due here; setting it to now keeps advance's timing check passing.
        node.number("mill_next", level.getGameTime());
        advance(level, blockEntity, config, worker);
        // Progress drops back to 0 only when advance completes the recipe, so one batch runs until
        // a single result is made.
        if (node.number("mill_progress") == 0) release(blockEntity, "result_ready");
        return true;
    }

    /** Runs one automatic step when no manual batch is open. */
    public static boolean residentStep(ElectricBlockEntity blockEntity) {
        // Refuses while a manual batch is open, so a drive step cannot fall between hand steps.
        // Returns true only when advance took a step.
        if (!(blockEntity.getLevel() instanceof ServerLevel level) || blockEntity.node() == null
                || blockEntity.transferring() || !blockEntity.node().string("mill_batch").isEmpty()) return false;
        Optional<MillConfig> config = MillConfig.get(level.getServer());
        return config.isPresent() && config.get().enabled()
                && MillRecipes.available(blockEntity)
                && advance(level, blockEntity, config.get(), null);
    }

    /**
     * Returns early when the position holds no electric block entity, the node is missing, a
     * transfer is running or the node is not valid.
     */
    public static void tick(ServerLevel level, BlockPos pos) {
        if (!(level.getBlockEntity(pos) instanceof ElectricBlockEntity blockEntity) || blockEntity.node() == null
                || blockEntity.transferring() || !ElectricService.valid(level, blockEntity.node())) return;
        ElectricNode node = blockEntity.node();
        Optional<MillConfig> rawConfig = MillConfig.get(level.getServer());
        // A missing or disabled config, or recipes not available, also ends any open batch with
        // settings_paused.
        if (rawConfig.isEmpty() || !rawConfig.get().enabled() || !MillRecipes.available(blockEntity)) {
            if (!node.string("mill_batch").isEmpty()) release(blockEntity, "settings_paused");
            node.string("state", "settings_paused");
            blockEntity.setChanged();
            return;
        }
        MillConfig config = rawConfig.get();
        if (batchTick(level, blockEntity, config)) { visual(level, pos, blockEntity); return; }
        // Automatic work runs on one tick in twenty per machine, offset by the position hash.
        // floorMod keeps negative hashes in 0 to 19, so a hash of -3 runs when game time mod 20 is
        // 17.
        if (Math.floorMod(level.getGameTime(), 20) != Math.floorMod(pos.hashCode(), 20)) return;
        if (!node.enabled()) { node.string("state", "paused"); blockEntity.setChanged(); return; }
        MillRecipes.Recipe recipe = MillRecipes.select(blockEntity);
        if (recipe == null) {
            // With no recipe selectable, every step field and the requested reserve reset, so a
            // later recipe starts from zero.
            node.number("mill_progress", 0); node.number("mill_manual", 0); node.string("mill_worker", ""); node.string("mill_recipe", "");
            node.number("requested_reserve", 0);
            node.string("state", blockEntity.getItem(4).isEmpty() && blockEntity.getItem(5).isEmpty()
                    ? MillRecipes.blocked(blockEntity) : "result_ready");
        }
        else if (!MillRecipes.fits(blockEntity, recipe)) { node.number("requested_reserve", 0); node.string("state", "output_full"); }
        else if (node.number("mill_next") <= level.getGameTime()) {
            // The mechanical drive is tried first and the electric action only when it returns
            // false. Each is given advance and driveCost, and drive_missing is set only when both
            // return false.
            if (!ElectricService.mechanicalAction(level, pos, config.driveCost(),
                    () -> advance(level, blockEntity, config, null))
                    && !ElectricService.action(level, pos, config.driveCost(),
                    () -> advance(level, blockEntity, config, null)))
                node.string("state", "drive_missing");
        }
        visual(level, pos, blockEntity); blockEntity.setChanged();
    }
    private static void visual(ServerLevel level, BlockPos pos, ElectricBlockEntity blockEntity) {
        // Updates the block state once every five ticks, offset by the position hash as in tick.
        if (Math.floorMod(level.getGameTime(), 5) != Math.floorMod(pos.hashCode(), 5)) return;
        ElectricNode node = blockEntity.node(); if (node == null) return;
        BlockState current = level.getBlockState(pos);
        // The machine shows as active while its next step is not yet due.
        boolean working = node.enabled() && level.getGameTime() < node.number("mill_next");
        // PHASE cycles through 0 to 3, moving on every five ticks while working: game time 37
        // gives 37/5 = 7, and 7 % 4 = 3. When idle the current phase is kept.
        BlockState updated = current.setValue(ElectricBlock.ACTIVE, working)
                .setValue(ElectricBlock.PHASE, working ? (int) ((level.getGameTime() / 5) % 4) : current.getValue(ElectricBlock.PHASE));
        // Writes only on change; UPDATE_CLIENTS sends the new state to clients.
        if (!current.equals(updated)) level.setBlock(pos, updated, Block.UPDATE_CLIENTS);
    }
}
