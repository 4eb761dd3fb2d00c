/*
 * Registers a Fabric entity-load listener once, which adds the pillar goal at priority 1 to each
 * supported mob that does not already have it.
 */
package dev.braritec.rpg.enemy.pillar;

import dev.braritec.rpg.BraritecRpgMod;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/// Installs the temporary melee pillar goal on every load of a supported Mob,
/// unless the goal is already present. Whether it runs is decided by the goal
/// against the mob's current state.
public final class MeleePillarService {
    private static final int GOAL_PRIORITY = 1;
    /**
     * Makes initialize idempotent, so the listener is registered only once.
     */
    private static boolean initialized;

    private MeleePillarService() {}

    public static void initialize() {
        if (initialized) return;
        initialized = true;
        ServerEntityEvents.ENTITY_LOAD.register(MeleePillarService::installRuntime);
        BraritecRpgMod.LOGGER.info("Construccion temporal de pilares melee Alpha registrada.");
    }

    private static void installRuntime(Entity entity, ServerLevel level) {
        if (!(entity instanceof Mob mob) || !MeleePillarEligibility.supports(mob)) return;
        // The available goals are scanned first, so a load event for a mob that already carries
        // the goal adds no second copy.
        boolean installed = mob.getGoalSelector().getAvailableGoals().stream()
                .anyMatch(wrapped -> wrapped.getGoal() instanceof MeleePillarGoal);
        if (!installed) mob.getGoalSelector().addGoal(GOAL_PRIORITY, new MeleePillarGoal(mob));
    }
}
