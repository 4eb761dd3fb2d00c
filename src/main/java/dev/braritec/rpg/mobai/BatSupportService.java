/*
 * Keeps a round-robin schedule of every bat loaded on the server and pulses each one through
 * LivingAmbient.bat at a configured interval. Entity load and unload events keep the shared static
 * maps current, and a tick callback registered with RpgServerTickCoordinator drains a bounded
 * number of schedule entries per call. Live bats go back to the end of the queue, and dead or
 * foreign bats are dropped. Per-bat deadlines in NEXT_PULSE decide whether a processed bat
 * actually pulses.
 */
package dev.braritec.rpg.mobai;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.config.RpgServerConfig;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.industry.living.LivingAmbient;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import java.util.ArrayDeque;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ambient.Bat;
import net.minecraft.world.entity.monster.Enemy;

/** Runtime scheduler for ambient bat behaviour. */
public final class BatSupportService {
    /**
     * Live bat instance per UUID. A reload under the same UUID replaces the stored instance.
     */
    private static final Map<UUID, Bat> TRACKED = new LinkedHashMap<>();
    /**
     * Processing order. Each UUID appears at most once, which QUEUED guarantees.
     */
    private static final ArrayDeque<UUID> SCHEDULE = new ArrayDeque<>();
    /**
     * Mirrors the contents of SCHEDULE so membership checks avoid scanning the deque.
     */
    private static final Set<UUID> QUEUED = new HashSet<>();
    /**
     * Game time at which each bat may next pulse.
     */
    private static final Map<UUID, Long> NEXT_PULSE = new HashMap<>();
    private static boolean initialized;

    private BatSupportService() {
    }

    /**
     * Synchronized and guarded by a flag, so the listeners and the tick task are registered only
     * once per process.
     */
    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> track(entity));
        ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> untrack(entity));
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> reset());
        RpgServerTickCoordinator.register("bat_support", 20, BatSupportService::tick);
        BraritecRpgMod.LOGGER.info("Conducta ambiental de murcielagos: alarma y huida, sin auras magicas.");
    }

    private static void track(Entity entity) {
        if (!(entity instanceof Bat bat)) {
            return;
        }
        UUID id = bat.getUUID();
        TRACKED.put(id, bat);
        if (bat.level() instanceof ServerLevel level) {
            NEXT_PULSE.put(id, level.getGameTime());
        }
        // A newly seen bat goes to the front so it is handled on the next tick call. Its deadline
        // of now lets it pulse immediately.
        if (QUEUED.add(id)) {
            SCHEDULE.addFirst(id);
        }
    }

    private static void untrack(Entity entity) {
        if (!(entity instanceof Bat)) {
            return;
        }
        UUID id = entity.getUUID();
        TRACKED.remove(id);
        NEXT_PULSE.remove(id);
        QUEUED.remove(id);
        // Removing from the deque scans it linearly.
        SCHEDULE.remove(id);
    }

    private static void tick(MinecraftServer server) {
        RpgServerConfig.BatSupportBalance balance =
                RpgServerConfigService.current(server).batSupport();
        boolean enabled = balance.enabled();
        // While disabled, deadlines are dropped on every call. After re-enabling they are
        // recomputed with staggered offsets.
        if (!enabled) {
            NEXT_PULSE.clear();
        }
        // The count is fixed before polling, and live bats are re-added at the back, so each bat
        // is handled at most once per call. For example, 3 queued bats with a limit of 10 gives 3
        // attempts.
        int attempts = Math.min(balance.maxBatsProcessedPerSecond(), SCHEDULE.size());
        for (int index = 0; index < attempts; index++) {
            UUID id = SCHEDULE.pollFirst();
            if (id == null) {
                return;
            }
            Bat bat = TRACKED.get(id);
            if (bat == null) {
                QUEUED.remove(id);
                continue;
            }
            // Dead, removed, non-server, or other-server bats lose all their state and are not
            // requeued.
            if (!bat.isAlive() || bat.isRemoved() || !(bat.level() instanceof ServerLevel level) || level.getServer() != server) {
                TRACKED.remove(id);
                NEXT_PULSE.remove(id);
                QUEUED.remove(id);
                continue;
            }
            SCHEDULE.addLast(id);
            if (!enabled) {
                continue;
            }
            long now = level.getGameTime();
            // Staggers first pulses by a UUID hash. With an interval of 100 and a hash remainder
            // of 37, the first pulse is at now + 37.
            long next = NEXT_PULSE.computeIfAbsent(
                    id, ignored -> now + Math.floorMod(id.hashCode(), balance.pulseIntervalTicks()));
            if (now < next) {
                continue;
            }
            // Each pulse sets the next deadline one full interval ahead.
            NEXT_PULSE.put(id, now + balance.pulseIntervalTicks());
            pulse(level, bat, balance);
        }
    }

    private static void pulse(ServerLevel level, Bat bat, RpgServerConfig.BatSupportBalance balance) {
        LivingAmbient.bat(level, bat);
    }

    private static boolean eligible(Bat bat, Mob hostile) {
        return hostile instanceof Enemy
                && BatSupportRules.canSupport(
                        bat.isAlive(), hostile.isAlive(), hostile.isRemoved(), entityId(hostile));
    }

    private static List<Mob> nearest(Bat bat, List<Mob> candidates, int limit) {
        Comparator<Mob> farthestFirst = Comparator.comparingDouble((Mob mob) -> bat.distanceToSqr(mob))
                .reversed();
        PriorityQueue<Mob> nearest = new PriorityQueue<>(limit, farthestFirst);
        for (Mob candidate : candidates) {
            if (nearest.size() < limit) {
                nearest.offer(candidate);
                continue;
            }
            if (bat.distanceToSqr(candidate) < bat.distanceToSqr(nearest.element())) {
                nearest.poll();
                nearest.offer(candidate);
            }
        }
        return List.copyOf(nearest);
    }

    private static Holder<MobEffect> effect(BatSupportRules.Affinity affinity) {
        return switch (affinity) {
            case SPEED -> MobEffects.SPEED;
            case STRENGTH -> MobEffects.STRENGTH;
            case RESISTANCE -> MobEffects.RESISTANCE;
            case REGENERATION -> MobEffects.REGENERATION;
        };
    }

    private static MobEffectInstance supportEffect(
            BatSupportRules.Affinity affinity, Mob hostile, int duration) {
        MobEffectInstance preferred =
                new MobEffectInstance(effect(affinity), duration, 0, false, true, false);
        if (hostile.canBeAffected(preferred)) {
            return preferred;
        }
        return new MobEffectInstance(MobEffects.RESISTANCE, duration, 0, false, true, false);
    }

    private static long stableHash(UUID id) {
        return id.getMostSignificantBits() ^ id.getLeastSignificantBits();
    }

    private static String entityId(Entity entity) {
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
    }

    /**
     * Runs on server stop so a later server in the same process starts with empty tracking.
     */
    private static void reset() {
        TRACKED.clear();
        SCHEDULE.clear();
        QUEUED.clear();
        NEXT_PULSE.clear();
    }

    public static Diagnostics diagnostics() {
        return new Diagnostics(TRACKED.size(), SCHEDULE.size(), NEXT_PULSE.size());
    }

    /**
     * Sizes of the tracked, scheduled, and deadline collections at the moment of the call.
     */
    public record Diagnostics(int trackedBats, int scheduledEntries, int pulseDeadlines) {
    }
}
