/*
 * Runs the extra tactics a wave can carry, each switched on by one bit of the risks mask: 1 holds
 * back reinforcements, 2 adds anchors, 4 adds a runner and 8 adds a periodic pulse. prepare is
 * called for each spawned mob and fills a shared State, whose index-0 mob becomes the caller. tick
 * is then called each server tick to run the reinforcement countdown, anchor beams and pulses.
 * hurt and damage reach that State through the static CALLERS map, keyed by the caller's UUID.
 */
package dev.braritec.rpg.classarena;

import dev.braritec.rpg.mobai.life.AdventureFields;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

public final class WaveTactics {
    public static final class State {
        /**
         * caller and runner are mob UUIDs; held holds the frozen reinforcements and anchors holds
         * the armor stands still counted as standing.
         */
        UUID caller; UUID runner; final Set<UUID> held = new HashSet<>(); final Set<UUID> anchors = new HashSet<>();
        long started; long interruptedAt = -1; long lastPath; long pulseAt = -1; boolean summoned; int lap; Vec3 pulse = Vec3.ZERO;

        /**
         * Unregisters the caller from CALLERS first, since hurt and damage would otherwise keep
         * finding this State.
         */
        public void reset() { if (caller != null) CALLERS.remove(caller); runner = null; caller = null; held.clear(); anchors.clear(); started = 0; interruptedAt = -1; lastPath = 0; pulseAt = -1; summoned = false; lap = 0; }
    }
    private record Link(State state, ServerLevel level) {}
    /**
     * Cleared only by State.reset for one caller and by clear for all of them.
     */
    private static final Map<UUID, Link> CALLERS = new HashMap<>();
    private WaveTactics() {}

    /**
     * Adds one rotating bit from tier 4 upward, chosen from the lowest min(4, tier - 3) bits by
     * wave: tier 5, wave 4 gives floorMod(3, 2) = 1, so bit 2 is added; from tier 7 on all four
     * tactics take turns.
     */
    public static int mask(int tier, int wave, int selected) { return selected | (tier < 4 ? 0 : 1 << Math.floorMod(wave - 1, Math.min(4, tier - 3))); }
    public static boolean anchors(int level, int risks) { return (risks & 2) != 0; }
    /**
     * Only the mobs at index 1 and 2 become anchors, and only when the wave has at least 6 spawns.
     */
    public static boolean anchorIndex(int level, int risks, int index, int count) { return anchors(level, risks) && count >= 6 && (index == 1 || index == 2); }
    /**
     * Builds the armor stand at the mob's spawn point on the ring and records its UUID, but never
     * adds it to the level.
     */
    public static ArmorStand anchor(ServerLevel level, int slot, int index, int count, State state) {
        Vec3 point = WaveWorld.spawn(slot, index, count); ArmorStand entity = new ArmorStand(level, point.x, point.y, point.z);
        entity.setNoGravity(true); entity.setHealth(WaveExpeditionConfig.get(level.getServer()).anchorHealth()); entity.setShowArms(true); entity.setNoBasePlate(true);
        entity.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.AMETHYST_BLOCK)); entity.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.COPPER_INGOT));
        entity.setCustomName(WavePreparation.text("anchor_entity")); entity.setCustomNameVisible(true); state.anchors.add(entity.getUUID()); return entity;
    }

    public static void prepare(Mob mob, int level, int risks, int index, int count, State state) {
        // The first prepared mob fixes the start tick that the 120 to 160 tick reinforcement
        // window is measured from.
        if (state.started == 0) state.started = mob.level().getGameTime();
        if (index == 0) { state.caller = mob.getUUID(); CALLERS.put(mob.getUUID(), new Link(state, (ServerLevel) mob.level())); }
        // The last two of eight or more spawns are held frozen and invulnerable until tick
        // releases or discards them.
        if ((risks & 1) != 0 && count >= 8 && index >= count - 2) { state.held.add(mob.getUUID()); mob.setNoAi(true); mob.setPermanentlyInvulnerable(true); mob.setCustomName(WavePreparation.text("reinforcement_waiting")); mob.setCustomNameVisible(true); }
        if ((risks & 4) != 0 && index == 3) { state.runner = mob.getUUID(); mob.getGoalSelector().addGoal(0, new WaveRunnerGoal(mob)); mob.setCustomName(WavePreparation.text("runner_entity")); mob.setCustomNameVisible(true); }
    }
    /**
     * A hit of at least 3 on the caller inside ticks 120 to 159 marks the call as interrupted, and
     * tick then discards the held mobs.
     */
    public static void hurt(LivingEntity entity, float amount) { Link linked = CALLERS.get(entity.getUUID()); if (linked != null && !linked.state.summoned && amount >= 3 && entity.level().getGameTime() - linked.state.started >= 120 && entity.level().getGameTime() - linked.state.started < 160) linked.state.interruptedAt = entity.level().getGameTime(); }
    public static boolean brokenAnchor(WaveTactics.State state, UUID id) { return state.anchors.remove(id); }

    public static void tick(ServerLevel level, int slot, int tier, int risks, Set<UUID> players, Map<UUID, Integer> enemies, State state, long serverTick) {
        long now = level.getGameTime(); Entity caller = state.caller == null ? null : level.getEntity(state.caller);
        // Every 10 ticks draws four points from each visible anchor toward the caller, at
        // fractions 0, 0.25, 0.5 and 0.75 of the way.
        if (caller instanceof LivingEntity body && now % 10 == 0) for (UUID id : state.anchors) { Entity anchor = level.getEntity(id); if (anchor != null && body.hasLineOfSight(anchor)) { Vec3 a = anchor.position().add(0, 1.5, 0), b = body.position().add(0, 1, 0); for (int n = 0; n < 4; n++) { Vec3 p = a.lerp(b, n / 4d); level.sendParticles(ParticleTypes.END_ROD, p.x, p.y, p.z, 1, 0, 0, 0, 0); } } }
        if (!state.summoned && !state.held.isEmpty()) {
            long age = now - state.started;
            if (age >= 120 && age < 160 && caller != null && now % 10 == 0) { level.sendParticles(ParticleTypes.NOTE, caller.getX(), caller.getY() + 2, caller.getZ(), 2, .4, .2, .4, 0); if (age == 120) level.playSound(null, caller.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.HOSTILE, .7F, 1.2F); }
            // Setting summoned in both branches makes the release or discard happen only once.
            if (caller == null || caller.isRemoved() || caller instanceof LivingEntity living && !living.isAlive() || state.interruptedAt >= 0) { for (UUID id : state.held) { Entity mob = level.getEntity(id); enemies.remove(id); if (mob != null) mob.discard(); } state.held.clear(); state.summoned = true; }
            else if (age >= 160) { for (UUID id : state.held) if (level.getEntity(id) instanceof Mob mob) { mob.setNoAi(false); mob.setPermanentlyInvulnerable(false); mob.setCustomName(null); } state.held.clear(); state.summoned = true; }
        }
        if ((risks & 8) != 0 && !enemies.isEmpty()) {
            WaveExpeditionConfig cfg = WaveExpeditionConfig.get(level.getServer());
            // The first pulse is placed at the arena centre at floor height, one interval ahead.
            if (state.pulseAt < 0) { state.pulse = WaveWorld.bounds(slot).getCenter().multiply(1, 0, 1).add(0, WaveWorld.start(slot, 0).y, 0); state.pulseAt = now + cfg.tacticIntervalTicks(); }
            long left = state.pulseAt - now;
            // During the last 30 ticks a radius-3 ring is drawn and the countdown is rounded up to
            // seconds: 30 left gives 49 / 20 = 2 and 10 left gives 1.
            if (left <= 30 && left >= 0 && now % 10 == 0) { for (int n = 0; n < 12; n++) { double angle = n * Math.PI / 6; level.sendParticles(ParticleTypes.CLOUD, state.pulse.x + Math.cos(angle) * 3, state.pulse.y + .1, state.pulse.z + Math.sin(angle) * 3, 1, 0, 0, 0, 0); } for (UUID id : players) { ServerPlayer p = level.getServer().getPlayerList().getPlayer(id); if (p != null) p.sendOverlayMessage(WavePreparation.text("pulse_warning", (left + 19) / 20)); } }
            if (left <= 0) {
                int remaining = cfg.targetsPerPulse();
                for (UUID id : players) {
                    ServerPlayer p = level.getServer().getPlayerList().getPlayer(id);
                    // A player within 3 blocks (squared distance 9) is hit unless crouching or
                    // blocking, up to targetsPerPulse players in the set's iteration order.
                    if (remaining > 0 && p != null && p.level() == level && p.position().distanceToSqr(state.pulse) <= 9 && !p.isCrouching() && !p.isBlocking()) {
                        AdventureFields.control(p, now, 12, caller);
                        remaining--;
                    }
                }
                state.pulseAt = now + cfg.tacticIntervalTicks();
            }
        }
    }
    /**
     * The caller takes 60% damage while any recorded anchor still resolves in its level, so a hit
     * of 10 becomes 6.
     */
    public static float damage(LivingEntity target, float original) { Link caller = CALLERS.get(target.getUUID()); return caller != null && caller.state.anchors.stream().anyMatch(id -> caller.level.getEntity(id) != null) ? original * .6F : original; }
    public static void clear() { CALLERS.clear(); }
}
