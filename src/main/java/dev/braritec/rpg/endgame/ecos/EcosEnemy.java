/*
 * Hostile form of EcosCreature; the Enemy marker flags it as a monster, and build uses it for
 * non-neutral species.
 */
package dev.braritec.rpg.endgame.ecos;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.Level;

public final class EcosEnemy extends EcosCreature implements Enemy {
    public EcosEnemy(EntityType<? extends EcosCreature> type, Level level, EcosCatalog.Species species) {
        super(type, level, species);
    }
}
