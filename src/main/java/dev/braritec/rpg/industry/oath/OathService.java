/*
 * Runs the Oath Altar from a book click through to a timed vow. `use` gates a main-hand book click
 * on an altar and opens a form, or the menu as a fallback. `learn` checks lifetime stats, charges
 * paper and commits the vow into the player's activity tag. `begin` records a snapshot in `DRAWS`;
 * `tick` then watches it every tick and cancels on any movement, damage or change. `pay` spends
 * materials and effort, applies the effect and commits a receipt with a rollback. `effort(...)`
 * must be installed first, because `eligible` fails while `capture` is null.
 */
package dev.braritec.rpg.industry.oath;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.PrisonService;
import dev.braritec.rpg.industry.artifact.ArtifactKind;
import dev.braritec.rpg.industry.artifact.ArtifactLedger;
import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.artifact.ArtifactToolReceipt;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.official.aurora.AuroraService;
import dev.braritec.rpg.profession.ProfessionTransaction;
import dev.braritec.rpg.profession.ProfessionWork;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.tutorial.TutorialService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.WeakHashMap;
import java.util.function.BiPredicate;
import java.util.function.Function;

import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** Validates, deducts and grants temporary vows at an Oath Altar. */
public final class OathService {
    /**
     * Ledger family id used both to look up the cooldown in `remaining` and to stage the cooldown
     * receipt in `pay`.
     */
    public static final String FAMILY = ArtifactKind.SHIELDING.id;

    /**
     * Snapshot taken when a channel starts; `tick` compares the live player against every field,
     * and any difference cancels the channel.
     */
    private record Draw(ServerLevel level, OathAltar altar, OathConfig config, String vow, Vec3 origin,
            ItemStack book, int slot, long start, float health, int damage, int absorbed) {}
    /**
     * Last overlay reason and the game tick until which the same reason is suppressed.
     */
    private record Notice(String reason, long until) {}

    /**
     * Weakly keyed, so a discarded player object drops its entry; `begin` refuses new entries once
     * 16 are held.
     */
    private static final Map<ServerPlayer, Draw> DRAWS = new WeakHashMap<>();
    private static final Map<ServerPlayer, Notice> NOTICES = new WeakHashMap<>();
    /**
     * Default spend hook rejects every amount until `effort(...)` replaces it.
     */
    private static BiPredicate<ServerPlayer, Integer> effort = (player, amount) -> false;
    /**
     * Stays null until `effort(...)` runs, and `eligible` returns false while it is null, so no
     * channel can start or pay out before setup.
     */
    private static Function<ServerPlayer, Runnable> capture;

    /**
     * `effort` is assigned before `snapshot` is checked, so a null `snapshot` throws after the
     * spend hook has already been replaced.
     */
    public static void effort(BiPredicate<ServerPlayer, Integer> spend,
                              Function<ServerPlayer, Runnable> snapshot) {
        effort = Objects.requireNonNull(spend);
        capture = Objects.requireNonNull(snapshot);
    }

    /**
     * Prefixes every key, so "paused" resolves to "oath.braritec_rpg.paused".
     */
    public static MutableComponent text(String key, Object... args) {
        return Component.translatable("oath.braritec_rpg." + key, args);
    }

    public static boolean vow(String id) { return "home".equals(id) || "path".equals(id); }
    public static boolean book(ItemStack stack) {
        return stack.is(Items.BOOK) || stack.is(Items.WRITABLE_BOOK) || stack.is(Items.WRITTEN_BOOK);
    }

    private static int stat(ServerPlayer player, Identifier key) {
        return player.getStats().getValue(Stats.CUSTOM.get(key));
    }

    /**
     * Requires a live connection and that the player list maps this UUID to this exact object, so
     * stale player instances are rejected; then every subsystem lock must be clear.
     */
    public static boolean context(ServerPlayer player) {
        return player.connection != null && player.connection.isAcceptingMessages()
                && player.level().getServer().getPlayerList().getPlayer(player.getUUID()) == player
                && !player.isCreative()
                && !SurvivalCombat.active(player) && ArtifactRuntime.context(player)
                && !AccountRuntime.blocked(player) && !AuroraService.blocked(player)
                && !TutorialService.borrowed(player) && !PrisonService.restricted(player)
                && ProfessionWork.ready() && !ProfessionWork.invalid(player)
                && EconomyJournal.ready() && !EconomyJournal.locked(player);
    }

    /**
     * Besides `context`, requires a book in the main hand, an accessible selected slot and a
     * reachable altar. The server's current config must also be enabled and equal to `expected`,
     * so a config changed after a screen opened invalidates that screen.
     */
    public static boolean valid(ServerPlayer player, OathAltar altar, OathConfig expected) {
        return context(player) && book(player.getMainHandItem())
                && LivingTools.inventoryAccess(player, player.getInventory().getSelectedSlot()) && altar.reachable(player)
                && OathConfig.get(player.level().getServer()).filter(config -> config.enabled()
                && config.equals(expected)).isPresent();
    }

    public static int bread(ServerPlayer player) {
        return player.getStats().getValue(Stats.ITEM_CRAFTED.get(Items.BREAD));
    }
    public static int seeds(ServerPlayer player) {
        return player.getStats().getValue(Stats.ITEM_USED.get(Items.WHEAT_SEEDS));
    }
    public static int maps(ServerPlayer player) {
        return player.getStats().getValue(Stats.ITEM_CRAFTED.get(Items.MAP));
    }
    public static int walked(ServerPlayer player) { return stat(player, Stats.WALK_ONE_CM); }

    /**
     * Compares lifetime statistics against config thresholds: with `homeBread` 10 and 9 bread
     * crafted, "home" fails whatever the seeds count is.
     */
    public static boolean criteria(ServerPlayer player, String vow, OathConfig config) {
        return switch (vow) {
            case "home" -> bread(player) >= config.homeBread() && seeds(player) >= config.homeSeeds();
            case "path" -> maps(player) >= config.pathMaps() && walked(player) >= config.pathWalkCm();
            default -> false;
        };
    }

    /**
     * Parses the oath state out of the profession activity tag; `guarded` treats an
     * IllegalArgumentException from this as unusable state.
     */
    public static OathProgress.State progress(ServerPlayer player) {
        return OathProgress.read(ProfessionWork.activity(player));
    }

    /**
     * Milliseconds left on this player's oath cooldown, measured against the wall clock.
     */
    public static long remaining(ServerPlayer player) {
        return ArtifactLedger.get(player.level().getServer()).remainingTool(player.getUUID(), FAMILY,
                System.currentTimeMillis());
    }

    /**
     * Calls `progress` only to prove the activity tag parses, then requires receipt reconciliation
     * and ledger room; any IllegalArgumentException means refusal.
     */
    private static boolean guarded(ServerPlayer player) {
        try {
            progress(player);
            return ArtifactToolReceipt.reconcile(player)
                    && ArtifactLedger.get(player.level().getServer()).room(player.getUUID(), System.currentTimeMillis());
        } catch (IllegalArgumentException ignored) { return false; }
    }

    /**
     * Drops a repeat of the same reason within 40 game ticks. For example, "combat" shown at tick
     * 100 is suppressed until tick 140, while a different reason shows at once and restarts the
     * window.
     */
    private static void notice(ServerPlayer player, String reason, Object... args) {
        long tick = player.level().getGameTime();
        Notice prior = NOTICES.get(player);
        if (prior != null && prior.reason().equals(reason) && tick < prior.until()) return;
        NOTICES.put(player, new Notice(reason, tick + 40L));
        player.sendOverlayMessage(text(reason, args));
    }

    /**
     * Null means the click is not handled here (wrong level or hand, not a book, sneaking, no
     * altar); once an altar is found it always returns SUCCESS, even when refusing.
     */
    public static InteractionResult use(ServerPlayer player, Level level, ItemStack held,
                                        InteractionHand hand, BlockHitResult hit) {
        if (level != player.level() || hand != InteractionHand.MAIN_HAND || !book(held)) return null;
        if (player.isShiftKeyDown()) return null;
        OathAltar altar = OathAltar.find(player, hit.getBlockPos());
        if (altar == null) return null;
        // Checked before the config so a fighting player gets the specific "combat" notice rather
        // than the generic "context" one that `valid` would also cause.
        if (SurvivalCombat.active(player)) { notice(player, "combat"); return InteractionResult.SUCCESS; }
        OathConfig config = OathConfig.get(player.level().getServer())
                .filter(OathConfig::enabled).orElse(null);
        if (config == null) { notice(player, "paused"); return InteractionResult.SUCCESS; }
        if (!valid(player, altar, config)) { notice(player, "context"); return InteractionResult.SUCCESS; }
        if (!guarded(player)) { notice(player, "recovery"); return InteractionResult.SUCCESS; }
        // Falls back to the menu when the form cannot be opened.
        if (!OathForms.open(player, altar, config)) OathMenu.open(player, altar, config);
        return InteractionResult.SUCCESS;
    }

    /**
     * Requires no open container, so a menu left open blocks learning.
     */
    public static boolean learn(ServerPlayer player, OathAltar altar, OathConfig config, String vow) {
        if (!vow(vow) || player.containerMenu != player.inventoryMenu
                || !valid(player, altar, config)) { notice(player, "context"); return false; }
        if (!guarded(player)) { notice(player, "recovery"); return false; }
        OathProgress.State known = progress(player);
        if (known.knows(vow)) { notice(player, "already_known"); return false; }
        if (!criteria(player, vow, config)) { notice(player, "criteria_missing"); return false; }
        // Paper is taken from this inventory list, and only `commit` below persists the change
        // together with the new activity tag.
        List<ItemStack> inventory = ProfessionTransaction.inventory(player);
        if (!ProfessionTransaction.take(player, inventory, Items.PAPER, config.learnPaper())) {
            notice(player, "paper", config.learnPaper());
            return false;
        }
        // Works on a copy so the live activity tag stays unchanged unless the commit succeeds.
        CompoundTag activity = ProfessionWork.activity(player).copy();
        OathProgress.write(activity, known.learn(vow));
        try {
            ProfessionTransaction.commit(player, inventory, ProfessionWork.data(player), activity);
        } catch (RuntimeException failed) {
            boolean committed = false;
            try { committed = progress(player).knows(vow); } catch (RuntimeException ignored) {}
            if (!committed) { notice(player, "recovery"); return false; }
        }
        player.level().playSound(null, altar.bell(), SoundEvents.ENCHANTMENT_TABLE_USE,
                SoundSource.BLOCKS, 0.5F, 1.1F);
        notice(player, "learned", text("vow." + vow));
        return true;
    }

    /**
     * Every vow other than "home" maps to slow falling; callers check ids with `vow` first.
     */
    private static Holder<MobEffect> effect(String vow) {
        return vow.equals("home") ? MobEffects.ABSORPTION : MobEffects.SLOW_FALLING;
    }

    /**
     * Returns "" on success or the first missing reason key, checked in order: amethyst, then
     * honey or feather, then room for the returned glass bottle (home only).
     */
    private static String materials(ServerPlayer player, List<ItemStack> inventory,
                                    String vow, OathConfig config) {
        if (!ProfessionTransaction.take(player, inventory, Items.AMETHYST_SHARD, config.amethyst()))
            return "missing_amethyst";
        if (!ProfessionTransaction.take(player, inventory, vow.equals("home")
                ? Items.HONEY_BOTTLE : Items.FEATHER, 1))
            return vow.equals("home") ? "missing_honey" : "missing_feather";
        return vow.equals("home") && !ProfessionTransaction.give(player, inventory,
                new ItemStack(Items.GLASS_BOTTLE)) ? "space_bottle" : "";
    }

    /**
     * Runs the take and give steps against a freshly obtained list that is never committed, so it
     * only reports; a non-vow id yields "context".
     */
    public static String materialReason(ServerPlayer player, String vow, OathConfig config) {
        return vow(vow) ? materials(player, ProfessionTransaction.inventory(player), vow, config) : "context";
    }

    public static boolean hasMaterials(ServerPlayer player, String vow, OathConfig config) {
        return materialReason(player, vow, config).isEmpty();
    }

    /**
     * Adds physical stillness to `valid`: on the ground, not recently hurt, not riding, gliding or
     * swimming, no container open. It also needs a known vow, a zero cooldown and neither vow
     * effect already active.
     */
    private static boolean eligible(ServerPlayer player, OathAltar altar, OathConfig config, String vow) {
        return valid(player, altar, config) && player.containerMenu == player.inventoryMenu
                && !player.isPassenger() && !player.isFallFlying() && !player.isSwimming()
                && player.onGround() && player.hurtTime == 0
                && LivingTools.inventoryAccess(player, player.getInventory().getSelectedSlot())
                && capture != null && guarded(player) && progress(player).knows(vow)
                && remaining(player) == 0L && !player.hasEffect(MobEffects.ABSORPTION)
                && !player.hasEffect(MobEffects.SLOW_FALLING);
    }

    public static boolean begin(ServerPlayer player, OathAltar altar, OathConfig config, String vow) {
        // One channel per player; a second request is refused without a notice.
        if (!vow(vow) || DRAWS.containsKey(player)) return false;
        if (!valid(player, altar, config)) { notice(player, "context"); return false; }
        if (!guarded(player)) { notice(player, "recovery"); return false; }
        if (remaining(player) > 0L) {
            // Rounds milliseconds up to whole seconds: 1001 ms shows 2, 1000 ms shows 1.
            notice(player, "wait", (remaining(player) + 999L) / 1000L);
            return false;
        }
        if (!progress(player).knows(vow)) { notice(player, "criteria_missing"); return false; }
        if (player.hasEffect(MobEffects.ABSORPTION) || player.hasEffect(MobEffects.SLOW_FALLING)) {
            notice(player, "protected");
            return false;
        }
        // Repeats the earlier checks and adds the physical ones; the earlier checks exist only to
        // give more specific notices.
        if (!eligible(player, altar, config, vow)) { notice(player, "context"); return false; }
        // The map is static, so the 16-channel cap is shared by every player on the JVM.
        if (DRAWS.size() >= 16) { notice(player, "capacity"); return false; }
        String missing = materialReason(player, vow, config);
        if (!missing.isEmpty()) { notice(player, missing, config.amethyst()); return false; }
        // The book is copied so later changes to the held stack are detected by
        // `ItemStack.matches` in `tick`.
        DRAWS.put(player, new Draw(player.level(), altar, config, vow, player.position(),
                player.getMainHandItem().copy(), player.getInventory().getSelectedSlot(),
                player.level().getGameTime(), player.getHealth(), stat(player, Stats.DAMAGE_TAKEN),
                stat(player, Stats.DAMAGE_ABSORBED)));
        // Shown in seconds, for example 60 draw ticks gives 3.0.
        notice(player, "preparing", config.drawTicks() / 20.0D);
        return true;
    }

    /**
     * Must run every server tick for a channelling player; completion and cancellation both happen
     * only here.
     */
    public static void tick(ServerPlayer player) {
        Draw draw = DRAWS.get(player);
        if (draw == null) return;
        long elapsed = player.level().getGameTime() - draw.start();
        // Cancels on any of these: moving more than 0.3 blocks (0.09 is its square), a slot or
        // book change, lost health, a change in damage taken or absorbed, or elapsed time outside
        // 0 to 120 ticks.
        if (draw.level() != player.level() || !eligible(player, draw.altar(),
                draw.config(), draw.vow()) || player.position().distanceToSqr(draw.origin()) > 0.09D
                || player.getInventory().getSelectedSlot() != draw.slot()
                || !ItemStack.matches(player.getMainHandItem(), draw.book())
                || player.getHealth() < draw.health()
                || stat(player, Stats.DAMAGE_TAKEN) != draw.damage()
                || stat(player, Stats.DAMAGE_ABSORBED) != draw.absorbed()
                || elapsed < 0L || elapsed > 120L) {
            DRAWS.remove(player);
            notice(player, "cancelled");
            return;
        }
        // Every 10 ticks the chime pitch rises with elapsed time, for example 50 ticks gives pitch
        // 1.5.
        if (elapsed % 10L == 0L) {
            player.level().sendParticles(ParticleTypes.ENCHANT,
                    draw.altar().bell().getX() + 0.5D, draw.altar().bell().getY() + 0.7D,
                    draw.altar().bell().getZ() + 0.5D, 3, 0.25D, 0.2D, 0.25D, 0.1D);
            player.level().playSound(null, draw.altar().bell(), SoundEvents.AMETHYST_BLOCK_CHIME,
                    SoundSource.BLOCKS, 0.25F, 1.0F + elapsed / 100.0F);
        }
        // The draw is removed before paying, so a refusal or exception inside `pay` cannot leave
        // it active.
        if (elapsed >= draw.config().drawTicks()) { DRAWS.remove(player); pay(player, draw); }
    }

    /**
     * Rechecks eligibility because the final tick may differ, then spends on the real inventory
     * list.
     */
    private static void pay(ServerPlayer player, Draw draw) {
        if (!eligible(player, draw.altar(), draw.config(), draw.vow())) return;
        List<ItemStack> inventory = ProfessionTransaction.inventory(player);
        String missing = materials(player, inventory, draw.vow(), draw.config());
        if (!missing.isEmpty()) {
            notice(player, missing, draw.config().amethyst());
            return;
        }
        // The effort state is captured before spending, so a failed or partial spend can be
        // undone.
        Runnable restoreEffort = capture.apply(player);
        if (!effort.test(player, draw.config().effort())) {
            restoreEffort.run();
            notice(player, "effort", draw.config().effort());
            return;
        }
        Holder<MobEffect> effect = effect(draw.vow());
        float oldAbsorption = player.getAbsorptionAmount();
        // Held in an array so the rollback lambda sees whether the effect was actually applied.
        boolean[] applied = {false};
        // Removes the effect and restores the old absorption only if applied, and always restores
        // effort.
        Runnable rollback = () -> {
            if (applied[0]) {
                player.removeEffect(effect);
                player.setAbsorptionAmount(oldAbsorption);
                applied[0] = false;
            }
            restoreEffort.run();
        };
        CompoundTag receipt = null;
        try {
            // If the effect is refused, only effort needs restoring, because `applied` is still
            // false.
            if (!player.addEffect(new MobEffectInstance(effect, draw.config().durationTicks(), 0), player)) {
                rollback.run();
                notice(player, "protected");
                return;
            }
            applied[0] = true;
            long now = System.currentTimeMillis();
            receipt = OathProgress.completed(draw.vow(), now, draw.config().durationTicks());
            CompoundTag activity = ArtifactToolReceipt.stage(ProfessionWork.activity(player).copy(), FAMILY,
                    now, draw.config().cooldownTicks());
            OathProgress.write(activity, progress(player).delivery(receipt));
            // The rollback is handed to the commit together with the staged cooldown receipt and
            // the oath delivery receipt.
            ProfessionTransaction.commit(player, inventory, ProfessionWork.data(player), activity, 0, 0.0F, rollback);
        } catch (RuntimeException failed) {
            // Success is decided by comparing the stored receipt id with the one built here; a
            // match means the commit persisted despite the exception.
            boolean committed = false;
            try {
                CompoundTag current = progress(player).receipt();
                committed = receipt != null && current != null
                        && current.getStringOr("id", "").equals(receipt.getStringOr("id", ""));
            } catch (RuntimeException ignored) {}
            if (!committed) { rollback.run(); notice(player, "recovery"); return; }
        }
        // Runs after a successful commit; its result is not checked.
        ArtifactToolReceipt.reconcile(player);
        player.level().sendParticles(ParticleTypes.ENCHANT, player.getX(), player.getEyeY(),
                player.getZ(), 8, 0.3D, 0.2D, 0.3D, 0.1D);
        notice(player, "consecrated", text("vow." + draw.vow()));
    }

    /**
     * Drops the channel and the notice throttle so nothing carries over to a later session.
     */
    public static void disconnect(ServerPlayer player) {
        DRAWS.remove(player);
        NOTICES.remove(player);
        OathForms.disconnect(player);
    }

    /**
     * The maps are static, so only entries belonging to the stopping server are removed, followed
     * by the forms and the cached config.
     */
    public static void clear(MinecraftServer server) {
        DRAWS.keySet().removeIf(player -> player.level().getServer() == server);
        NOTICES.keySet().removeIf(player -> player.level().getServer() == server);
        OathForms.clear(server);
        OathConfig.clear(server);
    }

    /**
     * Builds the altar help text, showing criteria progress only while the config is enabled.
     */
    public static Component document(ServerPlayer player) {
        MutableComponent out = text("intro").append("\n\n").append(text("altar"));
        OathConfig config = OathConfig.get(player.level().getServer())
                .filter(OathConfig::enabled).orElse(null);
        if (config == null) return out.append("\n\n").append(text("paused"));
        // Distances are converted from centimetres to whole blocks by integer division (150 cm
        // shows 1); the cooldown is shown in whole seconds, and draw and duration times as
        // decimals.
        return out.append("\n\n")
                .append(text("criteria_home", bread(player), config.homeBread(),
                        seeds(player), config.homeSeeds())).append("\n")
                .append(text("criteria_path", maps(player), config.pathMaps(),
                        walked(player) / 100, config.pathWalkCm() / 100)).append("\n\n")
                .append(text("costs", config.learnPaper(), config.amethyst(), config.effort(),
                        config.drawTicks() / 20.0D, config.durationTicks() / 20.0D,
                        config.cooldownTicks() / 20)).append("\n\n")
                .append(text("limits"));
    }

    /**
     * Holds only static state and methods, so it is never instantiated.
     */
    private OathService() {}
}
