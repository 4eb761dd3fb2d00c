/*
 * Ties legendary mobs to their saved zone claims and gives each tracked legendary a purple boss
 * bar. Fabric events drive the life cycle: loading a mob re-claims its zone and creates its bar,
 * unloading drops the bar, and death or a destroying removal frees the claim. canGenerate checks a
 * candidate spawn, commitNew records the claim for a legendary profile, and transfer moves a claim
 * to a converted mob. A periodic tick refreshes each bar's name, health and viewers, and drops
 * bars whose mob is no longer found alive.
 */
package dev.braritec.rpg.legendary;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.enemy.EnemyAttachments;
import dev.braritec.rpg.enemy.EnemyProfile;
import dev.braritec.rpg.enemy.EnemyRarity;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.entity.EntityTypeTest;

public final class LegendaryService {
    /**
     * Radii are stored squared so that distance checks need no square root: 128 blocks for spawn
     * blockers and 64 blocks for bar viewers.
     */
    private static final double DEFAULT_BOSS_BLOCK_RADIUS_SQR = 128.0 * 128.0;
    private static final double DEFAULT_BAR_RADIUS_SQR = 64.0 * 64.0;
    /**
     * Bars live only in memory, keyed by mob UUID, and are rebuilt when a legendary mob loads.
     */
    private static final Map<UUID, ServerBossEvent> BARS = new HashMap<>();
    private static boolean initialized;

    private LegendaryService() { }

    /**
     * The static flag stops repeated calls from registering the listeners twice.
     */
    public static void initialize() {
        if (initialized) return;
        initialized = true;
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> trackIfLegendary(entity));
        ServerEntityEvents.ENTITY_UNLOAD.register(LegendaryService::onUnload);
        // Deaths that the creative context check excludes skip the release here, but an unload
        // whose removal destroys the entity still frees the claim.
        ServerLivingEntityEvents.AFTER_DEATH.register((dead, source) -> {
            if (CreativeMobContexts.progressExcluded(dead) || CreativeMobContexts.progressExcluded(source)) {
                return;
            }
            if (dead instanceof Mob mob) release(mob);
        });
        RpgServerTickCoordinator.register("legendary_bars", 1, LegendaryService::tickBars);
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> clearBars());
        BraritecRpgMod.LOGGER.info("Zonas y boss bars Legendarias Alpha 33 registradas.");
    }

    /**
     * Applies three gates in order: the species is eligible, the mob's zone has no other owner
     * (its own claim is ignored), and no blocking entity is within 128 blocks. The inflated box
     * prefilters candidates, and the squared distance test turns the box into a sphere.
     */
    public static boolean canGenerate(ServerLevel level, Mob mob) {
        if (!LegendaryPolicy.speciesEligible(BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType()))) return false;
        String dimension = dimension(level);
        var zones = LegendaryZoneState.get(level.getServer());
        if (!zones.available(dimension, mob.blockPosition(), mob.getUUID())) return false;
        return !level.hasEntities(EntityTypeTest.forClass(Entity.class), mob.getBoundingBox()
                .inflate(Math.sqrt(DEFAULT_BOSS_BLOCK_RADIUS_SQR)),
                entity -> entity != mob && LegendaryPolicy.blocksLegendarySpawn(entity)
                        && entity.distanceToSqr(mob) <= DEFAULT_BOSS_BLOCK_RADIUS_SQR);
    }

    /**
     * Non-legendary profiles always succeed without claiming anything. For a legendary profile,
     * this returns false when another mob already owns the zone.
     */
    public static boolean commitNew(ServerLevel level, Mob mob, EnemyProfile profile) {
        if (profile.rarity() != EnemyRarity.LEGENDARY) return true;
        return LegendaryZoneState.get(level.getServer()).claim(mob.getUUID(), dimension(level), mob.blockPosition());
    }

    /**
     * Moves the claim to the new UUID with the old zone. trackIfLegendary then re-claims at the
     * converted mob's current position and adds a bar only if that mob's attached profile is
     * already legendary.
     */
    public static void transfer(ServerLevel level, Mob previous, Mob converted, EnemyProfile profile) {
        if (profile.rarity() != EnemyRarity.LEGENDARY) return;
        LegendaryZoneState.get(level.getServer()).transfer(previous.getUUID(), converted.getUUID());
        untrack(previous.getUUID());
        trackIfLegendary(converted);
    }

    public static void release(Mob mob) {
        if (mob.level() instanceof ServerLevel level)
            LegendaryZoneState.get(level.getServer()).release(mob.getUUID());
        untrack(mob.getUUID());
    }

    /**
     * A plain chunk unload keeps the claim, so the zone stays reserved while the mob is saved.
     * Only removal reasons that destroy the entity free it.
     */
    private static void onUnload(Entity entity, ServerLevel level) {
        if (!(entity instanceof Mob mob)) return;
        untrack(mob.getUUID());
        if (entity.getRemovalReason() != null && entity.getRemovalReason().shouldDestroy())
            LegendaryZoneState.get(level.getServer()).release(mob.getUUID());
    }

    private static void trackIfLegendary(Entity entity) {
        if (!(entity instanceof Mob mob)) return;
        EnemyProfile profile = EnemyAttachments.profile(mob);
        if (profile == null || profile.rarity() != EnemyRarity.LEGENDARY) return;
        if (mob.level() instanceof ServerLevel level) {
            // On reload the claim is refreshed. A conflict is only logged, and the bar is still
            // created.
            if (!LegendaryZoneState.get(level.getServer()).claim(mob.getUUID(), dimension(level), mob.blockPosition()))
                BraritecRpgMod.LOGGER.error("Conflicto de zona al restaurar Legendario {}", mob.getUUID());
        }
        // computeIfAbsent keeps an existing bar if the same mob loads again, and the bar reuses
        // the mob's UUID as its id.
        BARS.computeIfAbsent(mob.getUUID(), ignored -> new ServerBossEvent(mob.getUUID(),
                Component.literal(profile.identityText()), BossEvent.BossBarColor.PURPLE,
                BossEvent.BossBarOverlay.PROGRESS));
    }

    private static void tickBars(MinecraftServer server) {
        // Does work only on ticks that are multiples of the configured interval. For example, an
        // interval of 20 refreshes once per second.
        int interval = RpgServerConfigService.current(server).enemies().legendaryBarRefreshIntervalTicks();
        if (Math.floorMod(server.getTickCount(), interval) != 0) return;
        Set<UUID> found = new HashSet<>();
        for (ServerLevel level : server.getAllLevels()) {
            // Every bar is looked up in every level, because a bar does not record its level. The
            // found set collects ids whose mob is alive somewhere.
            for (var entry : BARS.entrySet()) {
                Entity entity = level.getEntity(entry.getKey());
                if (!(entity instanceof Mob mob) || !mob.isAlive()) continue;
                found.add(entry.getKey());
                ServerBossEvent bar = entry.getValue();
                EnemyProfile profile = EnemyAttachments.profile(mob);
                if (profile != null) bar.setName(Component.literal(profile.identityText()));
                // Progress is health divided by maximum health, with the maximum floored at 1 and
                // the ratio clamped to the range 0 to 1.
                bar.setProgress(Math.max(0.0F, Math.min(1.0F, mob.getHealth() / Math.max(1.0F, mob.getMaxHealth()))));
                Set<ServerPlayer> expected = new HashSet<>();
                for (ServerPlayer player : level.players())
                    if (!player.isSpectator() && player.distanceToSqr(mob) <= DEFAULT_BAR_RADIUS_SQR) expected.add(player);
                // Viewers are matched to non-spectator players in this level within 64 blocks. The
                // loop iterates over a copy because removePlayer changes the set being read.
                for (ServerPlayer player : Set.copyOf(bar.getPlayers()))
                    if (!expected.contains(player)) bar.removePlayer(player);
                for (ServerPlayer player : expected)
                    if (!bar.getPlayers().contains(player)) bar.addPlayer(player);
            }
        }
        // Bars whose mob was not found alive in any level lose their viewers and are dropped. The
        // key set is copied because untrack removes entries from the map.
        for (UUID id : Set.copyOf(BARS.keySet()))
            if (!found.contains(id)) untrack(id);
    }

    /**
     * Removing every player before discarding the bar stops clients from keeping a stale bar on
     * screen.
     */
    private static void untrack(UUID id) {
        ServerBossEvent bar = BARS.remove(id);
        if (bar != null) bar.removeAllPlayers();
    }

    /**
     * Runs on server stop so the static map does not carry bars or player references into a later
     * server start in the same process.
     */
    private static void clearBars() {
        for (ServerBossEvent bar : BARS.values()) bar.removeAllPlayers();
        BARS.clear();
    }

    /**
     * Returns the dimension key in its string form, such as minecraft:overworld, which is the
     * format stored in claims.
     */
    private static String dimension(ServerLevel level) { return level.dimension().identifier().toString(); }
}
