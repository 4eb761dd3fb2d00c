/*
 * Spawns a named special-encounter mob at a position and enforces a per-level cooldown between
 * encounters. shouldAttempt consults the frequency policy using the level's last recorded spawn
 * tick. spawnForContext picks a catalog encounter for the level's dimension and context, then
 * builds, positions and finalizes the mob, plans and names it, and admits it. It discards the mob
 * on any failure, so no partly built mob stays in the world. The cooldown only advances when a
 * caller invokes recordSpawn after a successful spawn.
 */
package dev.braritec.rpg.spawn;

import dev.braritec.rpg.enemy.EnemyRuntime;

import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;

import org.slf4j.LoggerFactory;

public class SpecialEncounterRuntime {
    /**
     * Weak keys let unloaded levels be collected. clear() also removes a stopped server's levels
     * explicitly.
     */
    private static final Map<ServerLevel, Long> LAST_SPAWN_TICK = new WeakHashMap<>();
    protected SpecialEncounterRuntime() {}
    public static void clear(MinecraftServer server) {
        LAST_SPAWN_TICK.keySet().removeIf(level -> level.getServer() == server);
    }
    public static boolean shouldAttempt(ServerLevel level, long seed) {
        var balance = EnemyRuntime.config(level.getServer()).encounters();
        return EncounterFrequencyPolicy.allowed(seed, balance.specialEncounterChancePerTenThousand(),
                level.getGameTime(), LAST_SPAWN_TICK.getOrDefault(level, -1L),
                balance.minimumTicksBetweenSpecialEncounters());
    }
    public static void recordSpawn(ServerLevel level) { LAST_SPAWN_TICK.put(level, level.getGameTime()); }
    /**
     * Crea una expedicion nombrada compatible con el contexto solicitado.
     */
    public static Mob spawnForContext(ServerLevel level, BlockPos pos, String context, long seed, int mmr) {
        return spawnForContext(level, pos, context, seed, mmr, mob -> {});
    }

    /**
     * The order of steps matters. The obstruction check runs only after the mob is positioned and
     * finalized. beforeAdmission sees the mob after planning but before naming, so any custom name
     * it sets is overwritten. Admission via add() comes last. Every early exit and any
     * RuntimeException discards the mob and returns null.
     */
    public static Mob spawnForContext(
            ServerLevel level,
            BlockPos pos,
            String context,
            long seed,
            int mmr,
            Consumer<Mob> beforeAdmission
    ) {
        SpecialEncounterCatalog.Entry entry = select(level, context, seed);
        // Bails out before creating anything if no encounter fits, or the position is unloaded or
        // outside the world border.
        if (entry == null || !level.isLoaded(pos) || !level.getWorldBorder().isWithinBounds(pos))
            return null;
        var type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(entry.speciesId()));
        var created = type == null ? null : type.create(level, EntitySpawnReason.TRIGGERED);
        // Species that do not create a Mob are discarded rather than left in the world.
        if (!(created instanceof Mob mob)) {
            if (created != null) created.discard();
            return null;
        }
        try {
            EncounterMaterialization.position(mob, pos);
            EncounterMaterialization.finalizeSpawn(level, mob);
            if (!mob.checkSpawnObstruction(level)) {
                mob.discard();
                return null;
            }
            var plan = EncounterMaterialization.plan(level, pos, seed, mmr, entry.speciesId());
            beforeAdmission.accept(mob);
            mob.setCustomName(Component.translatable(
                    "encounter.braritec_rpg.special",
                    Component.translatable("encounter.braritec_rpg.name." + entry.id())
            ));
            mob.setCustomNameVisible(true);
            if (!EncounterMaterialization.add(level, mob, plan)) {
                mob.discard();
                return null;
            }
            return mob;
        } catch (RuntimeException exception) {
            mob.discard();
            LoggerFactory.getLogger("ForestEncounters")
                    .error("No se pudo crear el encuentro {}", entry.id(), exception);
            return null;
        }
    }
    private static SpecialEncounterCatalog.Entry select(ServerLevel level, String context, long seed) {
        // Bosses are excluded. Dimensions are matched by suffix as in forDimension, but without
        // lower-casing the level id.
        List<SpecialEncounterCatalog.Entry> candidates = SpecialEncounterCatalog.encounters().stream()
                .filter(entry -> level.dimension().identifier().toString().endsWith(entry.dimension()))
                .toList();
        return SpecialEncounterCatalog.selectForContext(candidates, context, seed);
    }
    private static String displayName(String id) {
        String value = id.replace('_', ' ');
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }
}
