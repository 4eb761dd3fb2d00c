/*
 * Adds server-side parry and riposte on top of vanilla shield blocking, plus an estilo command
 * that reports the current weapon style. When afterVanillaBlock recognises a parry, it spends
 * energy, debuffs a melee attacker and stores a short riposte window for the player in RIPOSTES.
 * The defender's next direct hit then passes through applyRiposte, which multiplies the damage and
 * records the exact source, target and tick. acceptedDamage removes the window only once the
 * server reports that same hit as dealt. Windows are dropped on expiry, dimension change,
 * disconnect, respawn, server stop or clearArenaState.
 */
package dev.braritec.rpg.combat;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.classarena.ArenaCombatLog;
import dev.braritec.rpg.classarena.ClassArena;
import dev.braritec.rpg.energy.PlayerEnergyAttachments;
import dev.braritec.rpg.energy.PlayerEnergyService;
import dev.braritec.rpg.industry.siege.BallistaControlState;
import dev.braritec.rpg.industry.spirit.AstralRuntime;
import dev.braritec.rpg.industry.ui.ActionStatus;
import dev.braritec.rpg.industry.wounded.WoundedService;
import dev.braritec.rpg.official.OfficialLobbyService;
import dev.braritec.rpg.particle.RpgParticles;
import dev.braritec.rpg.tutorial.ContextTutorial;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.commands.Commands;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BlocksAttacks;
import net.minecraft.world.level.Level;

/** Registers weapon stances, active parry and riposte. */
public final class ActiveCombatService {
    /**
     * One pending riposte per player UUID, and a new parry overwrites the previous window.
     * Removals use the conditional form, so only the entry that was checked is ever removed.
     */
    private static final Map<UUID, Riposte> RIPOSTES = new ConcurrentHashMap<>();
    /**
     * Guards against registering the command and event listeners twice.
     */
    private static boolean initialized;

    /**
     * Drops any pending riposte for this player only.
     */
    public static void clearArenaState(ServerPlayer player) {
        RIPOSTES.remove(player.getUUID());
    }

    private ActiveCombatService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        CommandRegistrationCallback.EVENT.register((dispatcher, registry, environment) -> dispatcher.register(Commands.literal("estilo")
                .executes(context -> showStyle(context.getSource().getPlayerOrException()))));
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> RIPOSTES.remove(handler.player.getUUID()));
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> RIPOSTES.remove(newPlayer.getUUID()));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> RIPOSTES.clear());
        BraritecRpgMod.LOGGER.info("Posturas de arma, parry activo y riposte registrados.");
    }

    /**
     * Applies only the extra state of an already successful vanilla block.
     */
    public static float afterVanillaBlock(ServerPlayer defender, DamageSource source, float incomingDamage,
            float blockedDamage) {
        // Acts only on hits vanilla actually blocked while the player is still blocking; anything
        // else keeps vanilla's blocked amount.
        if (incomingDamage <= 0.0F || blockedDamage <= 0.0F || !defender.isBlocking()) {
            return blockedDamage;
        }
        // Dead, spectating, lobby, account-blocked, downed or astral players keep the vanilla
        // block but get no parry, and are told why.
        if (!defender.isAlive() || defender.isSpectator() || OfficialLobbyService.isLobbyPlayer(defender)
                || AccountRuntime.blocked(defender) || WoundedService.down(defender)
                || AstralRuntime.active(defender)) {
            ActionStatus.of(ActionStatus.Category.UNAUTHORIZED, "context").notice(defender, "parry");
            return blockedDamage;
        }

        ItemStack blockingItem = defender.getItemBlockingWith();
        BlocksAttacks blocking = blockingItem == null ? null : blockingItem.get(DataComponents.BLOCKS_ATTACKS);
        // Counts only the ticks after the item's block delay, clamped at zero. Example: held for 7
        // ticks with a 5-tick delay gives 2, and held for 3 ticks gives 0. Without a
        // BLOCKS_ATTACKS component the delay counts as 0.
        int activeBlockingTicks = Math.max(0, defender.getTicksUsingItem()
                - (blocking == null ? 0 : blocking.blockDelayTicks()));
        // Creative players are passed unlimited energy and are never exhausted, so only timing and
        // attack style can make their parry fail.
        CombatStyleRules.ParryResult result = CombatStyleRules.parry(
                activeBlockingTicks, defender.isCreative() ? Integer.MAX_VALUE : PlayerEnergyAttachments.getOrCreate(defender).energyLevel(),
                !defender.isCreative() && PlayerEnergyAttachments.getOrCreate(defender).exhausted(),
                incomingStyle(source));
        // Every parry attempt is logged to the class arena, failures included.
        ClassArena.event(defender, "parry", ArenaCombatLog.fields(
                "success", result.succeeded(),
                "perfect", result.perfect(),
                "insufficientEnergy", result.insufficientEnergy(),
                "energyCost", result.energyCost(),
                "blockedDamage", blockedDamage,
                "incomingDamage", incomingDamage));
        // A failure reports the first reason that applies: exhaustion, then missing energy, then a
        // mistimed block window.
        if (!result.succeeded()) {
            if (result.exhausted()) {
                ActionStatus.of(ActionStatus.Category.WAITING, "exhausted").notice(defender, "parry");
            } else if (result.insufficientEnergy()) {
                new ActionStatus(ActionStatus.Category.INTERVENTION, "energy",
                        Component.translatable("combat.braritec_rpg.parry.no_energy", result.energyCost()))
                        .notice(defender, "parry");
            } else {
                ActionStatus.of(ActionStatus.Category.WAITING, "block_window").notice(defender, "parry");
            }
            return blockedDamage;
        }
        // Energy is spent only after the rules accept the parry. If spending fails, no riposte is
        // granted and the vanilla amount stands.
        if (!PlayerEnergyService.trySpend(defender, result.energyCost())) {
            ActionStatus.of(ActionStatus.Category.INTERVENTION, "context").notice(defender, "parry");
            return blockedDamage;
        }

        // The riposte window lasts 30 game ticks from now and is tied to the current dimension.
        // Target, tick and source stay empty until applyRiposte fills them.
        long expires = defender.level().getGameTime() + 30L;
        RIPOSTES.put(defender.getUUID(), new Riposte(expires, defender.level().dimension(), null, -1L, null));
        ContextTutorial.observed(defender, "response");

        if (source.getEntity() instanceof LivingEntity attacker && source.getDirectEntity() == attacker) {
            BallistaControlState.get(defender.level().getServer()).apply(
                    attacker.getUUID(), defender.level().getServer().overworld().getGameTime(), 0, 120, () -> {
                        boolean slowed = attacker.addEffect(new MobEffectInstance(MobEffects.SLOWNESS,
                                result.perfect() ? 24 : 14, result.perfect() ? 1 : 0, false, true), defender);
                        boolean weakened = attacker.addEffect(new MobEffectInstance(MobEffects.WEAKNESS,
                                result.perfect() ? 36 : 20, 0, false, true), defender);
                        return slowed || weakened;
                    });
        }
        // Perfect parries use more particles and a higher-pitched shield sound.
        defender.level().sendParticles(RpgParticles.combat(result.perfect()),
                defender.getX(), defender.getEyeY(), defender.getZ(), result.perfect() ? 18 : 10, 0.45, 0.55, 0.45, 0.08);
        defender.level().playSound(null, defender.blockPosition(), SoundEvents.SHIELD_BLOCK.value(),
                SoundSource.PLAYERS, 1.0F, result.perfect() ? 1.35F : 1.0F);
        defender.sendSystemMessage(Component.translatable(result.perfect()
                ? "combat.braritec_rpg.parry.perfect" : "combat.braritec_rpg.parry.success"), true);
        // Returning the full incoming damage instead of vanilla's blocked amount makes the parry
        // absorb the whole hit.
        return incomingDamage;
    }

    public static float applyRiposte(ServerPlayer attacker, LivingEntity victim, DamageSource source, float damage, boolean pvp) {
        // Only a hit dealt directly by the player can use the window, so projectiles never consume
        // it.
        if (damage <= 0.0F || source.getDirectEntity() != attacker) {
            return damage;
        }
        Riposte riposte = RIPOSTES.get(attacker.getUUID());
        if (riposte == null) {
            return damage;
        }
        // Expired or cross-dimension windows are removed. The two-argument remove leaves alone any
        // newer window stored since the read.
        if (!attacker.level().dimension().equals(riposte.dimension()) || attacker.level().getGameTime() > riposte.expiresAtTick()) {
            RIPOSTES.remove(attacker.getUUID(), riposte);
            return damage;
        }

        CombatStyleRules.WeaponStyle style = weaponStyle(attacker.getMainHandItem(), false);
        float multiplier = CombatStyleRules.riposteMultiplier(style, pvp);
        // A multiplier of 1 or less means the held weapon earns no bonus. The window is kept, so
        // switching weapons before expiry can still use it.
        if (multiplier <= 1.0F) {
            attacker.sendSystemMessage(Component.translatable("combat.braritec_rpg.riposte.wrong_weapon"), true);
            return damage;
        }
        // The window is rewritten, not removed, with this victim, tick and source so
        // acceptedDamage can match the exact hit. If the multiplier were 1.5, a 6-damage hit would
        // become 9.
        RIPOSTES.put(attacker.getUUID(), new Riposte(riposte.expiresAtTick(), riposte.dimension(),
                victim.getUUID(), attacker.level().getGameTime(), source));
        return damage * multiplier;
    }

    /** Consumes the bonus only after the server has accepted its exact source and target. */
    public static void acceptedDamage(LivingEntity victim, DamageSource source, float effectiveDamage) {
        // The negated comparison also rejects NaN damage.
        if (!(effectiveDamage > 0.0F) || !(source.getEntity() instanceof ServerPlayer attacker)
                || source.getDirectEntity() != attacker) {
            return;
        }
        Riposte riposte = RIPOSTES.get(attacker.getUUID());
        // The source must be the same object that was passed to applyRiposte, hitting the same
        // victim in the same dimension on the same game tick. A bonus hit that never lands leaves
        // the window open until it expires.
        if (riposte == null || source != riposte.source() || !victim.getUUID().equals(riposte.target())
                || !attacker.level().dimension().equals(riposte.dimension())
                || attacker.level().getGameTime() != riposte.appliedAtTick()) {
            return;
        }
        // The conditional remove succeeds once, so the hit message is sent at most once per
        // window.
        if (RIPOSTES.remove(attacker.getUUID(), riposte)) {
            attacker.sendSystemMessage(Component.translatable("combat.braritec_rpg.riposte.hit"), true);
        }
    }

    /**
     * Classifies the incoming attack for the parry rules. A direct entity that differs from the
     * causing entity, including a source with no causing entity, counts as MARKSMAN. Otherwise an
     * attacker's main-hand axe or mace gives BREAKER or IMPACT, and everything else, swords
     * included, is BALANCED.
     */
    static CombatStyleRules.AttackStyle incomingStyle(DamageSource source) {
        if (source.getDirectEntity() != null && source.getEntity() != source.getDirectEntity()) {
            return CombatStyleRules.AttackStyle.MARKSMAN;
        }
        if (source.getEntity() instanceof LivingEntity attacker) {
            CombatStyleRules.WeaponStyle style = weaponStyle(attacker.getMainHandItem(), false);
            if (style == CombatStyleRules.WeaponStyle.BREAKER) {
                return CombatStyleRules.AttackStyle.BREAKER;
            }
            if (style == CombatStyleRules.WeaponStyle.IMPACT) {
                return CombatStyleRules.AttackStyle.IMPACT;
            }
        }
        return CombatStyleRules.AttackStyle.BALANCED;
    }

    /**
     * Checks run in order and the first match wins, so a blocking item with BLOCKS_ATTACKS reports
     * GUARDIAN even if it is also a sword. GUARDIAN is possible only when activelyBlocking is
     * true. A null stack or any unlisted item is ADAPTABLE.
     */
    static CombatStyleRules.WeaponStyle weaponStyle(ItemStack stack, boolean activelyBlocking) {
        if (stack == null) {
            return CombatStyleRules.WeaponStyle.ADAPTABLE;
        }
        if (activelyBlocking && stack.has(DataComponents.BLOCKS_ATTACKS)) {
            return CombatStyleRules.WeaponStyle.GUARDIAN;
        }
        if (stack.is(ItemTags.SWORDS)) {
            return CombatStyleRules.WeaponStyle.DUELIST;
        }
        if (stack.is(ItemTags.AXES)) {
            return CombatStyleRules.WeaponStyle.BREAKER;
        }
        if (stack.is(Items.MACE)) {
            return CombatStyleRules.WeaponStyle.IMPACT;
        }
        if (stack.is(Items.BOW) || stack.is(Items.CROSSBOW) || stack.is(Items.TRIDENT)) {
            return CombatStyleRules.WeaponStyle.MARKSMAN;
        }
        return CombatStyleRules.WeaponStyle.ADAPTABLE;
    }

    private static int showStyle(ServerPlayer player) {
        // While the player is blocking, the style comes from the blocking item instead of the main
        // hand.
        ItemStack active = player.isBlocking() ? player.getItemBlockingWith() : player.getMainHandItem();
        CombatStyleRules.WeaponStyle style = weaponStyle(active, player.isBlocking());
        // The translation key is built from the enum name, so DUELIST becomes
        // combat.braritec_rpg.style.duelist.
        player.sendSystemMessage(Component.translatable("combat.braritec_rpg.style." + style.name().toLowerCase()));
        player.sendSystemMessage(EffectiveCombatStats.document(player));
        // 1 reports a single successful command execution.
        return 1;
    }

    /**
     * A riposte window. Target and source are null, and appliedAtTick is -1, until a bonus hit is
     * applied.
     */
    private record Riposte(long expiresAtTick, ResourceKey<Level> dimension, UUID target,
                           long appliedAtTick, DamageSource source) {
    }
}
