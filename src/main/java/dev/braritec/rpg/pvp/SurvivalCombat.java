/*
 * Tracks short combat tags between two survival players who hurt each other, and shows the tag as
 * the PvP-mode effect. Damage and hostile effects tag both players for DURATION ticks. The tick
 * handler keeps the effect in sync with the tag and drops expired or dead tags. A disconnect while
 * tagged in a survival dimension kills the player, drops their inventory and credits the opponent
 * when they are online. All state lives in static maps keyed by player UUID and is reset by
 * start() and stop().
 */
package dev.braritec.rpg.pvp;

import com.mojang.logging.LogUtils;

import dev.braritec.rpg.classarena.mixin.ArenaPlayerListAccess;
import dev.braritec.rpg.combat.CombatAttribution;
import dev.braritec.rpg.industry.season.SeasonWorlds;
import dev.braritec.rpg.industry.turret.TurretAuthority;
import dev.braritec.rpg.industry.turret.TurretProjectiles;
import dev.braritec.rpg.official.aurora.AuroraService;
import dev.braritec.rpg.permissions.MechanicalRules;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public final class SurvivalCombat {
    public static final Identifier EFFECT = Identifier.parse("braritec_rpg:pvp_mode");
    /**
     * Tag length in server ticks: 600, or 30 seconds at 20 ticks per second.
     */
    public static final int DURATION = 600;
    /**
     * Records the last opponent and the absolute server tick at which the tag ends.
     */
    private record Tag(UUID opponent, long until) {}
    private static final Map<UUID, Tag> TAGS = new HashMap<>();
    /**
     * Holds a UUID only while its disconnect penalty runs, so penalty() is true only during that
     * window.
     */
    private static final Set<UUID> PENALTIES = new HashSet<>();
    /**
     * Set while the server shuts down, so active() reports false and disconnects are not punished.
     */
    private static boolean stopping;

    private SurvivalCombat() {}
    /**
     * Survival space means any season-managed level plus the vanilla overworld, nether and end.
     */
    public static boolean survival(ServerPlayer p) {
        var dimension = p.level().dimension();
        return SeasonWorlds.managed(p.level())
                || dimension.equals(Level.OVERWORLD) || dimension.equals(Level.NETHER) || dimension.equals(Level.END);
    }
    public static boolean active(ServerPlayer p) {
        Tag tag = TAGS.get(p.getUUID());
        // Remaining ticks are clamped to at least 0 before MechanicalRules.COMBAT.matches decides
        // whether the tag counts.
        return !stopping && tag != null && MechanicalRules.COMBAT.matches((int) Math.max(0, tag.until - p.level().getServer().getTickCount()));
    }
    public static int seconds(ServerPlayer p) {
        Tag t = TAGS.get(p.getUUID());
        // Rounds remaining ticks up to seconds: 21 ticks left gives (21 + 19) / 20 = 2.
        return active(p) ? (int) Math.max(0L, (t.until - p.level().getServer().getTickCount() + 19L) / 20L) : 0;
    }
    public static boolean penalty(ServerPlayer p) { return PENALTIES.contains(p.getUUID()); }
    public static ServerPlayer attacker(Entity entity) { return CombatAttribution.player(entity); }

    public static void damage(
            net.minecraft.world.entity.LivingEntity living,
            net.minecraft.world.damagesource.DamageSource source,
            float amount,
            java.util.function.BiPredicate<ServerPlayer, ServerPlayer> allied
    ) {
        // Automatic turret damage, zero or negative amounts, non-player victims and victims
        // outside survival space never create a tag.
        if (TurretProjectiles.automatic(source) || stopping || !(amount > 0.0F) || !(living instanceof ServerPlayer victim) || !survival(victim)) {
            return;
        }
        // Tries the credited entity first, then the direct entity, so a projectile or similar
        // source can still resolve to its player.
        ServerPlayer attacker = attacker(source.getEntity());
        if (attacker == null) {
            attacker = attacker(source.getDirectEntity());
        }
        // Allies, creative or spectator players, and attackers outside survival space are not
        // tagged.
        if (attacker == null || attacker == victim || !survival(attacker)
                || allied.test(attacker, victim)
                || attacker.isCreative() || victim.isCreative()
                || attacker.isSpectator() || victim.isSpectator()) {
            return;
        }
        TurretAuthority.aggression(victim, attacker);
        // Both players get the same end tick and each is recorded as the other's opponent. A new
        // hit replaces any earlier tag and opponent.
        long until = victim.level().getServer().getTickCount() + DURATION;
        tag(victim, attacker.getUUID(), until);
        tag(attacker, victim.getUUID(), until);
    }

    public static void hostileEffect(
            net.minecraft.world.entity.LivingEntity living,
            net.minecraft.world.damagesource.DamageSource source,
            java.util.function.BiPredicate<ServerPlayer, ServerPlayer> allied
    ) {
        // Uses a nominal amount of 1.0 so that the positive-amount check in damage passes for
        // effects that deal no damage.
        damage(living, source, 1.0F, allied);
    }

    private static void tag(ServerPlayer p, UUID opponent, long until) {
        TAGS.put(p.getUUID(), new Tag(opponent, until));
        effect(p, DURATION);
    }
    private static void effect(ServerPlayer p, int ticks) {
        Optional<Holder.Reference<MobEffect>> effect = BuiltInRegistries.MOB_EFFECT.get(EFFECT);
        // Applies the effect only if it is registered: amplifier 0, not ambient, particles hidden,
        // icon shown.
        effect.ifPresent(value -> p.addEffect(new MobEffectInstance(value, ticks, 0, false, false, true)));
    }
    public static void tick(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Tag tag = TAGS.get(p.getUUID());
            if (tag == null) {
                // Every 20 ticks, untagged players lose any leftover PvP-mode effect, for example
                // after a tag was dropped elsewhere.
                if (server.getTickCount() % 20 == 0) BuiltInRegistries.MOB_EFFECT.get(EFFECT).ifPresent(p::removeEffect);
                continue;
            }
            int remaining = (int) (tag.until - server.getTickCount());
            // Expired tags and dead players are cleared at once. Live tags refresh the effect
            // every 20 ticks to the exact remaining duration.
            if (remaining <= 0 || !p.isAlive()) clear(p);
            else if (server.getTickCount() % 20 == 0) effect(p, remaining);
        }
    }
    public static void clear(ServerPlayer p) {
        TAGS.remove(p.getUUID());
        BuiltInRegistries.MOB_EFFECT.get(EFFECT).ifPresent(p::removeEffect);
    }
    public static void disconnect(ServerPlayer p) {
        // An enforced departure only clears the tag and skips the penalty.
        if (AuroraService.enforcedDeparture(p)) {
            clear(p);
            return;
        }
        Tag tag = TAGS.remove(p.getUUID());
        // The tag is removed first, so there is no penalty when stopping, untagged, past the end
        // tick, already dead or outside survival space.
        if (stopping || tag == null || tag.until <= p.level().getServer().getTickCount() || !p.isAlive() || !survival(p)) return;
        PENALTIES.add(p.getUUID());
        try {
            p.closeContainer();
            // Drops the whole inventory into the world before death, and the death itself is then
            // credited to the opponent if they are online.
            p.getInventory().dropAll();
            ServerPlayer opponent = p.level().getServer().getPlayerList().getPlayer(tag.opponent);
            var source = opponent == null ? p.damageSources().genericKill() : p.damageSources().playerAttack(opponent);
            p.setHealth(0.0F);
            p.die(source);
            ((ArenaPlayerListAccess) p.level().getServer().getPlayerList()).forestArenaSave(p);
            LogUtils.getLogger().info("SURVIVAL_PVP_LOGOUT player={} opponent={} dimension={} x={} y={} z={} death=true drops=world",
                    p.getUUID(), tag.opponent, p.level().dimension().identifier(), p.getX(), p.getY(), p.getZ());
        } finally {
            // The finally block keeps PENALTIES from holding the UUID even if the kill sequence
            // throws.
            PENALTIES.remove(p.getUUID());
        }
    }
    public static void start() { TAGS.clear(); PENALTIES.clear(); stopping = false; }
    /**
     * Clears tags but leaves PENALTIES, which are removed per player by the finally block in
     * disconnect.
     */
    public static void stop() { stopping = true; TAGS.clear(); }
    public static boolean stopping() { return stopping; }
}
