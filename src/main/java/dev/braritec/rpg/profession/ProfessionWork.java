/*
 * Routes profession experience, selection state and player commands through a pluggable Platform
 * that reads and writes each player's mastery data and an activity tag. configure must run before
 * any method that reaches platform; ready guards only some paths. award records work in a copied
 * activity tag, clamps experience through ProfessionActivityLimiter, then settles the selection
 * when safe holds or defers it otherwise, and finally announces milestones and selection changes.
 * invalid and safe gate almost every path, and commands wires the "profesiones" player tree and
 * the admin reload command onto these methods.
 */
package dev.braritec.rpg.profession;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import dev.braritec.rpg.classarena.AdventureGames;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.classarena.WaveWorld;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.industry.music.BardService;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;
import dev.braritec.rpg.tutorial.AcademyPractice;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.inventory.AbstractCraftingMenu;

public final class ProfessionWork {
    /**
     * Shared static state; null until configure, so data, activity, store and award fail before
     * that.
     */
    private static Platform platform;
    /**
     * Thirty minutes (1,800,000 ms); ORDER_MILLIS below is one day (86,400,000 ms).
     */
    public static final long SWITCH_MILLIS = 30 * 60 * 1000L;
    public static final long ORDER_MILLIS = 24 * 60 * 60 * 1000L;

    public static void configure(Platform value) { platform = Objects.requireNonNull(value); }
    public static boolean ready() { return platform != null; }
    public static ProfessionMasteryData data(ServerPlayer player) { return platform.data(player); }
    /**
     * Migration is applied lazily on every read. Only when ProfessionActivityMigration returns a
     * different instance (reference comparison) is the result written back, so later reads get the
     * migrated tag.
     */
    public static CompoundTag activity(ServerPlayer player) {
        CompoundTag original = platform.activity(player);
        CompoundTag migrated = ProfessionActivityMigration.apply(original);
        if (migrated != original) platform.activity(player, migrated);
        return migrated;
    }
    /**
     * Writes mastery data before the activity tag.
     */
    public static void store(ServerPlayer player, ProfessionMasteryData update, CompoundTag state) { platform.data(player, update); platform.activity(player, state); }

    /**
     * Null, journal-locked, dead, creative and spectator players are always invalid. Arena,
     * minigame, wave and training states count only when named in the configured suspended set,
     * while being down from WoundedService always counts.
     */
    public static boolean invalid(ServerPlayer player) {
        if (player == null || EconomyJournal.locked(player) || !player.isAlive() || player.isCreative() || player.isSpectator()) return true;
        Set<String> suspended = ProfessionConfig.get(player.level().getServer()).suspended();
        return (suspended.contains("arena") && ClassArena.activityLocked(player))
                || (suspended.contains("minigames") && AdventureGames.borrowed(player))
                || (suspended.contains("waves") && WaveWorld.managed(player.level()))
                || WoundedService.down(player)
                || (suspended.contains("training") && AcademyPractice.trainingInjury(player));
    }

    /**
     * Stricter than invalid: no rescue, operation, bard performance, runtime task, combat, item
     * use, gliding or carried stack. The open menu must be a ProfessionMenu, the player's own
     * inventory, or a crafting menu whose input grid is entirely empty.
     */
    public static boolean safe(ServerPlayer player) {
        if (invalid(player) || WoundedService.rescuing(player) || ProfessionOperation.busy(player)
                || BardService.part(player) != null && BardService.part(player).playing() || ProfessionRuntime.busy(player)
                || SurvivalCombat.active(player) || player.isUsingItem() || player.isFallFlying()
                || !player.containerMenu.getCarried().isEmpty()) return false;
        if (player.containerMenu instanceof ProfessionMenu || player.containerMenu == player.inventoryMenu) return true;
        return player.containerMenu instanceof AbstractCraftingMenu menu
                && menu.getInputGridSlots().stream().allMatch(slot -> slot.getItem().isEmpty());
    }

    public static int level(ServerPlayer player, Profession profession) {
        // A snapshot from ProfessionOperation wins even before the ready and invalid checks.
        Integer snapshot = ProfessionOperation.level(player, profession);
        if (snapshot != null) return snapshot;
        if (!ready() || invalid(player)) return 0;
        ProfessionMasteryData data = data(player);
        // The learned level counts only for an active profession, and while a selection is
        // pending, only if it ranks within the configured slot count; otherwise 0.
        return data.active(profession) && (!data.pending() || data.ranking(ProfessionConfig.get(player.level().getServer()).slots()).contains(profession.getSerializedName()))
                ? data.learnedLevel(profession) : 0;
    }

    /**
     * Configured bonus per serialized name, defaulting to 500 for trading and settlement
     * management and 1000 otherwise, scaled by level over 50 with integer division. Level 25 with
     * 1000 gives 1000*25/50 = 500; trading at level 7 gives 500*7/50 = 70.
     */
    public static int bonus(ServerPlayer player, Profession profession) {
        ProfessionConfig.Settings settings = ProfessionConfig.get(player.level().getServer());
        return settings.bonus().getOrDefault(profession.getSerializedName(), profession == Profession.TRADING
                || profession == Profession.SETTLEMENT_MANAGEMENT ? 500 : 1000) * level(player, profession) / 50;
    }

    public static int award(ServerPlayer player, Profession profession, int base, String action) { return award(player, profession, base, action, 1); }
    public static int award(ServerPlayer player, Profession profession, int base, String action, int units) {
        // Zero or negative units and negative base yield 0 with nothing recorded; action must be
        // non-null because startsWith is called on it.
        if (!ready() || invalid(player) || profession == null || units <= 0 || base < 0) return 0;
        ProfessionMasteryData before = data(player);
        // Works on a copy so the stored tag changes only through platform.activity.
        CompoundTag activity = activity(player).copy();
        // A prefix equal to the profession's serialized name plus ":" is stripped before
        // recording, so "x:y" for a profession named x is recorded as "y".
        ProfessionJobs.recordWork(activity, profession, action.startsWith(profession.getSerializedName() + ":")
                ? action.substring(profession.getSerializedName().length() + 1) : action, units);
        // Paused professions and those already at level 50 still log work and become discovered,
        // but gain no experience and return 0.
        if (before.paused(profession) || before.learnedLevel(profession) >= 50) {
            platform.activity(player, activity);
            ProfessionMasteryData discoveredOnly = before.discover(profession);
            discoveredOnly = safe(player) ? discoveredOnly.settle(ProfessionConfig.get(player.level().getServer()).slots())
                    : discoveredOnly.deferSelection(before, ProfessionConfig.get(player.level().getServer()).slots());
            platform.data(player, discoveredOnly);
            selectionNotice(player, before, discoveredOnly);
            return 0;
        }
        ProfessionConfig.Settings settings = ProfessionConfig.get(player.level().getServer());
        // Experience is looked up with the full, unstripped action, then the limiter trims it
        // against the per-action cap inside the time window.
        int proposed = ProfessionConfig.xp(player.level().getServer(), action, base);
        int granted = ProfessionActivityLimiter.award(activity, profession, action, proposed, units,
                System.currentTimeMillis(), settings.actionCap(), settings.windowMillis());
        platform.activity(player, activity);
        ProfessionMasteryData after = before.discover(profession).add(profession, granted);
        // Outside a safe state the selection is not rearranged; deferSelection keeps it relative
        // to before.
        after = safe(player) ? after.settle(settings.slots()) : after.deferSelection(before, settings.slots());
        platform.data(player, after);
        milestones(player, before, after, profession);
        selectionNotice(player, before, after);
        // The return value is the experience difference in the stored data rather than the
        // limiter's granted value.
        return after.experience(profession) - before.experience(profession);
    }

    public static void milestones(ServerPlayer player, ProfessionMasteryData before, ProfessionMasteryData after, Profession profession) {
        // Each crossed marker is announced once and refreshes recipes; jumping from level 4 to 31
        // sends three messages, for 5, 15 and 30.
        for (int marker : new int[] {5, 15, 30, 50}) if (before.learnedLevel(profession) < marker && after.learnedLevel(profession) >= marker) {
            player.sendOverlayMessage(Component.translatable("profession.braritec_rpg.milestone", Component.translatable(profession.translationKey()), marker,
                    Component.translatable("profession.braritec_rpg.milestone." + marker)));
            ProgressiveHelpService.onContext(player, "profession.braritec_rpg.milestone");
            ProfessionRecipes.refresh(player);
        }
    }

    private static void selectionNotice(ServerPlayer player, ProfessionMasteryData before, ProfessionMasteryData after) {
        // The pending notice fires only on the transition into pending.
        if (after.pending() && !before.pending()) player.sendOverlayMessage(Component.translatable("profession.braritec_rpg.pending"));
        // An unchanged selection skips the message and the attribute and recipe refresh.
        if (before.selected().equals(after.selected())) return;
        // Only the first entered and first exited id are named; an exited id unknown to Profession
        // is shown literally, and no exit shows the empty label.
        Optional<String> entered = after.selected().stream().filter(id -> !before.selected().contains(id)).findFirst();
        Optional<String> exited = before.selected().stream().filter(id -> !after.selected().contains(id)).findFirst();
        if (entered.isPresent()) player.sendOverlayMessage(Component.translatable("profession.braritec_rpg.selection",
                Component.translatable(Profession.byId(entered.get()).translationKey()), exited.map(id -> Profession.byId(id) == null
                ? Component.literal(id) : Component.translatable(Profession.byId(id).translationKey()))
                .orElse(Component.translatable("profession.braritec_rpg.empty"))));
        // The notice reaches the progressive help as other contextual notices do, so it discovers the professions topic.
        if (entered.isPresent()) ProgressiveHelpService.onContext(player, "profession.braritec_rpg.selection");
        // Attributes and recipes are refreshed on any selection change, even when nothing entered.
        platform.attributes(player);
        ProfessionRecipes.refresh(player);
    }

    /**
     * For changes already stored elsewhere: sends milestone and selection notices without writing
     * data.
     */
    public static void committed(ServerPlayer player, ProfessionMasteryData before, ProfessionMasteryData after, Profession profession) {
        if (!ready() || invalid(player) || before == null || after == null) return;
        milestones(player, before, after, profession);
        selectionNotice(player, before, after);
    }

    /**
     * Settles only in a safe state and writes or notifies only when settling changed something;
     * attributes are reapplied in every case once ready.
     */
    public static void reconcile(ServerPlayer player) {
        if (!ready()) return;
        ProfessionMasteryData before = data(player);
        ProfessionConfig.Settings settings = ProfessionConfig.get(player.level().getServer());
        if (safe(player)) {
            ProfessionMasteryData after = before.settle(settings.slots());
            if (!after.equals(before)) { platform.data(player, after); selectionNotice(player, before, after); }
        }
        platform.attributes(player);
    }

    /**
     * Loads config first, then writes the current data back through the platform before
     * reconciling; unlike reconcile it does not check ready.
     */
    public static void joined(ServerPlayer player) {
        ProfessionConfig.get(player.level().getServer());
        platform.data(player, data(player));
        reconcile(player);
        ProfessionRecipes.refresh(player);
    }

    public static int control(ServerPlayer player, String id, String action) { return control(player, id, action, false); }
    /**
     * The safety check runs before the id lookup. An unknown id may only be released, and only
     * when it is among the pins; every other case answers "unsafe".
     */
    public static int control(ServerPlayer player, String id, String action, boolean confirmed) {
        Profession profession = Profession.byId(id);
        if (!safe(player)) return tell(player, "unsafe");
        if (profession == null) {
            if (!action.equals("liberar") || !data(player).pins().contains(id)) return tell(player, "unsafe");
            ProfessionTransaction.commit(player, ProfessionTransaction.inventory(player),
                    data(player).releaseId(id).settle(ProfessionConfig.get(player.level().getServer()).slots()), activity(player).copy());
            return 1;
        }
        ProfessionMasteryData before = data(player);
        ProfessionMasteryData after = before;
        switch (action) {
            case "pausar" -> after = before.pause(profession, true);
            case "reanudar" -> after = before.pause(profession, false);
            // Both actions reserve; releasing a fixed profession this way needs the confirmed
            // flag.
            case "reservar", "olvidar" -> { if (before.fixed(profession) && !confirmed) return tell(player, "confirm_release"); after = before.reserve(profession, true); }
            case "activar" -> after = before.reserve(profession, false);
            case "liberar" -> after = before.release(profession);
            // An unrecognised action returns 0 without a message.
            default -> { return 0; }
        }
        // The committed data is settled, and the notice compares before with the same settled after.
        after = after.settle(ProfessionConfig.get(player.level().getServer()).slots());
        ProfessionTransaction.commit(player, ProfessionTransaction.inventory(player),
                after, activity(player).copy());
        selectionNotice(player, before, after);
        return 1;
    }

    public static String status(ProfessionMasteryData data, Profession profession) {
        // Precedence: paused, fixed, reserved, active (automatic), discovered (ranked out), else
        // unknown.
        return data.paused(profession) ? "paused" : data.fixed(profession) ? "fixed" : data.reserved(profession)
                ? "reserved" : data.active(profession) ? "automatic" : data.discovered(profession) ? "ranked_out" : "unknown";
    }

    public static int menu(ServerPlayer player, String id) { ProfessionMenu.open(player, null, Profession.byId(id), null); return 1; }

    /**
     * Without confirmation the menu opens for that profession; confirmation claims a job,
     * returning 1 only on success.
     */
    public static int commission(ServerPlayer player, String id, boolean confirmed) {
        Profession profession = Profession.byId(id);
        if (profession == null) return 0;
        if (!confirmed) { ProfessionMenu.open(player, null, profession, null); return 1; }
        return ProfessionJobs.claim(player, profession) ? 1 : 0;
    }

    /**
     * Always returns 0, so callers can return it directly as a failed command result.
     */
    public static int tell(ServerPlayer player, String key, Object... values) { player.sendOverlayMessage(Component.translatable("profession.braritec_rpg." + key, values)); return 0; }

    public static void commands(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The bare command opens the menu with no profession selected.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("profesiones").executes(c -> menu(c.getSource().getPlayerOrException(), null));
        // Each action gets a one-word profession argument suggesting every serialized name, plus
        // an optional "confirmar" that passes confirmed as true.
        for (String action : List.of("pausar", "reanudar", "reservar", "activar", "olvidar", "liberar")) root.then(Commands.literal(action)
                .then(Commands.argument("oficio", StringArgumentType.word()).suggests((c, b) -> { for (Profession p : Profession.values()) b.suggest(p.getSerializedName()); return b.buildFuture(); })
                        .executes(c -> control(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "oficio"), action))
                        .then(Commands.literal("confirmar").executes(c -> control(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "oficio"), action, true)))));
        root.then(Commands.literal("encargo").then(Commands.argument("oficio", StringArgumentType.word())
                .executes(c -> commission(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "oficio"), false))
                .then(Commands.literal("confirmar").executes(c -> commission(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "oficio"), true)))));
        root.then(Commands.literal("cancelar").executes(c -> { ServerPlayer player = c.getSource().getPlayerOrException(); ProfessionRuntime.cancel(player); return 1; }));
        root.then(Commands.literal("efectos")
                .then(Commands.literal("reducir").executes(c -> ProfessionStageEffects.preference(c.getSource().getPlayerOrException(), true)))
                .then(Commands.literal("normales").executes(c -> ProfessionStageEffects.preference(c.getSource().getPlayerOrException(), false))));
        root.then(Commands.literal("buscar").then(Commands.argument("texto", StringArgumentType.greedyString())
                .executes(c -> { ProfessionMenu.open(c.getSource().getPlayerOrException(), null, null, StringArgumentType.getString(c, "texto")); return 1; })));
        // Brigadier prefers a matching literal child, so words such as "pausar" reach their
        // subcommands rather than this menu argument.
        root.then(Commands.argument("oficio", StringArgumentType.word())
                .executes(c -> menu(c.getSource().getPlayerOrException(), StringArgumentType.getString(c, "oficio"))));
        dispatcher.register(root);
        // Restricted to admin permission; "recargar" reloads the profession config.
        dispatcher.register(Commands.literal("profesionesadmin").requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_ADMIN))
                .then(Commands.literal("recargar").executes(c -> { ProfessionConfig.reload(c.getSource().getServer()); return 1; })));
    }

    private ProfessionWork() {}
    /**
     * Storage contract: read and write mastery data and the activity tag per player, and reapply
     * profession attributes.
     */
    public interface Platform { ProfessionMasteryData data(ServerPlayer p); void data(ServerPlayer p, ProfessionMasteryData d); CompoundTag activity(ServerPlayer p); void activity(ServerPlayer p, CompoundTag v); void attributes(ServerPlayer p); }
}
