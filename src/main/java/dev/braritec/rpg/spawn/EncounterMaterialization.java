/*
 * Routes encounter spawning through a pluggable Platform held in a static field. configure must
 * run first; until then plan, finalizeSpawn and add throw IllegalStateException, and afterwards
 * they forward to the platform. add changes the plan's formation to SOLO for mobs that
 * DungeonMobLease manages, copying every other field, before handing it on. position snaps a mob
 * onto a block, using the bottom centre for shulkers.
 */
package dev.braritec.rpg.spawn;

import dev.braritec.rpg.industry.dungeon.DungeonMobLease;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Shulker;
import net.minecraft.world.phys.Vec3;

public final class EncounterMaterialization {
    public interface Platform {
        SpawnDirector.Plan plan(ServerLevel level, BlockPos at, long seed, int rating, String species);
        void finalizeSpawn(ServerLevel level, Mob mob);
        boolean add(ServerLevel level, Mob mob, SpawnDirector.Plan plan);
        void rewardObserved(ServerPlayer player, int amount);
    }

    /**
     * A single shared platform; a later configure call replaces it.
     */
    private static Platform platform;

    public static void configure(Platform value) {
        // Null is rejected here, so platform() fails only when configure was never called.
        platform = Objects.requireNonNull(value);
    }

    static Platform platform() {
        if (platform == null) throw new IllegalStateException("Native encounter platform unavailable");
        return platform;
    }

    static SpawnDirector.Plan plan(ServerLevel level, BlockPos at, long seed, int rating, String species) {
        return platform().plan(level, at, seed, rating, species);
    }

    static void finalizeSpawn(ServerLevel level, Mob mob) {
        platform().finalizeSpawn(level, mob);
    }

    static boolean add(ServerLevel level, Mob mob, SpawnDirector.Plan plan) {
        // Managed dungeon mobs spawn as SOLO whatever formation was planned.
        if (DungeonMobLease.managed(mob)) plan = new SpawnDirector.Plan(plan.context(), plan.band(),
                plan.catalogId(), plan.speciesId(), SpawnDirector.Formation.SOLO, plan.rarityRollShift(),
                plan.replaceSpecies());
        return platform().add(level, mob, plan);
    }

    /** Shulkers are placed at the bottom centre of the block; other mobs at the block centre. */
    public static void position(Mob mob, BlockPos at) {
        mob.snapTo(mob instanceof Shulker ? Vec3.atBottomCenterOf(at) : Vec3.atCenterOf(at));
    }

    private EncounterMaterialization() {}
}
