/*
 * Makes neutral goats fight back against the player who hurt them by adding one extra goal and
 * leaving the rest of Vanilla's AI in place. initialize hooks two events. Entity loading adds a
 * GoatRetaliationGoal to each neutral goat. After damage, the service traces the hit back to a
 * player and, when NeutralRetaliationRules allows it, provokes that goal against the player. Both
 * paths reuse an existing goal, so neither adds a second one.
 */
package dev.braritec.rpg.neutral;

import dev.braritec.rpg.BraritecRpgMod;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.ai.goal.WrappedGoal;
import net.minecraft.world.entity.animal.goat.Goat;

/** Registra la intención ofensiva sin copiar ni reemplazar la IA general de Vanilla. */
public final class NeutralRetaliationService {
    /**
     * Caps how many owner links are followed when tracing damage, so a longer ownership chain
     * stops after eight entities and yields no player.
     */
    private static final int MAX_OWNER_DEPTH = 8;
    private static boolean initialized;

    private NeutralRetaliationService() {}

    public static void initialize() {
        // Repeated calls do nothing; without this guard each call would register both listeners
        // again and provoke twice per hit.
        if (initialized) return;
        initialized = true;
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            if (entity instanceof Goat goat && NeutralMobTypes.isNeutral(goat)) install(goat);
        });
        ServerLivingEntityEvents.AFTER_DAMAGE.register(NeutralRetaliationService::afterDamage);
        BraritecRpgMod.LOGGER.info("Defensa reactiva de mobs neutrales registrada.");
    }

    private static void afterDamage(LivingEntity victim, DamageSource source, float baseDamageTaken,
            float damageTaken, boolean blocked) {
        if (!(victim instanceof Goat goat)) return;
        // Null when no player appears in the damage chain, and the rule check is then skipped
        // entirely.
        ServerPlayer player = responsiblePlayer(source);
        boolean protectedSpecies = NeutralMobTypes.isNeutral(goat);
        if (player != null && NeutralRetaliationRules.shouldProvoke(protectedSpecies, goat.isAlive(),
                blocked, damageTaken, source.is(DamageTypeTags.NO_ANGER), goat.canAttack(player))) {
            goal(goat).provoke(player);
        }
    }

    /**
     * Returns the goat's retaliation goal, and installs it first if the goat did not receive one
     * on load.
     */
    private static GoatRetaliationGoal goal(Goat goat) {
        for (WrappedGoal wrapped : goat.getGoalSelector().getAvailableGoals()) {
            if (wrapped.getGoal() instanceof GoatRetaliationGoal retaliation) return retaliation;
        }
        return install(goat);
    }

    private static GoatRetaliationGoal install(Goat goat) {
        for (WrappedGoal wrapped : goat.getGoalSelector().getAvailableGoals()) {
            if (wrapped.getGoal() instanceof GoatRetaliationGoal retaliation) return retaliation;
        }
        GoatRetaliationGoal goal = new GoatRetaliationGoal(goat);
        // Priority 1 lets the goal run ahead of higher-numbered goals in the Vanilla selector.
        goat.getGoalSelector().addGoal(1, goal);
        return goal;
    }

    private static ServerPlayer responsiblePlayer(DamageSource source) {
        ServerPlayer player = responsiblePlayer(source.getEntity());
        // The causing entity is tried first, such as an arrow's shooter. The direct entity is only
        // a fallback when that yields no player.
        return player == null ? responsiblePlayer(source.getDirectEntity()) : player;
    }

    private static ServerPlayer responsiblePlayer(Entity origin) {
        // Compares entities by identity so that an ownership loop ends the walk instead of cycling
        // until the depth cap.
        Set<Entity> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Entity current = origin;
        for (int depth = 0; current != null && depth < MAX_OWNER_DEPTH && visited.add(current); depth++) {
            if (current instanceof ServerPlayer player) return player;
            Entity next = null;
            if (current instanceof OwnableEntity ownable) next = ownable.getRootOwner();
            // Falls back to the traceable owner, such as a projectile's shooter, when there is no
            // root owner or the root owner points back at this entity.
            if ((next == null || next == current) && current instanceof TraceableEntity traceable) {
                next = traceable.getOwner();
            }
            // No link leads anywhere else, so the chain ends without a player.
            if (next == current) break;
            current = next;
        }
        return null;
    }
}
