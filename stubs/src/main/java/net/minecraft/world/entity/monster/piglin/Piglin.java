// Stand-in for Minecraft's net.minecraft.world.entity.monster.piglin.Piglin: a piglin.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A piglin adding nothing.
 */
public class Piglin extends AbstractPiglin {
    public Piglin(EntityType<? extends Piglin> type, Level level) {
        super(type, level);
    }
}
