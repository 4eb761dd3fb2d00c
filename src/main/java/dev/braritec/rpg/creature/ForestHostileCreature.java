/*
 * Adds the Enemy marker to ForestCreature; the constructor only forwards, so goals and behaviour
 * still come from the kind.
 */
package dev.braritec.rpg.creature;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

/** A forest creature that is marked as an {@link Enemy}. */
public final class ForestHostileCreature extends ForestCreature implements Enemy {
    public ForestHostileCreature(final EntityType<? extends ForestCreature> type, final Level level,
            final CreatureKind species) { super(type, level, species); }
}
