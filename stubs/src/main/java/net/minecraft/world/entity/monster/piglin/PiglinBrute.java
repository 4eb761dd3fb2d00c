// Stand-in for Minecraft's net.minecraft.world.entity.monster.piglin.PiglinBrute: a piglin brute.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A piglin subtype adding nothing.
 */
public class PiglinBrute extends AbstractPiglin {
    public PiglinBrute(EntityType<? extends PiglinBrute> type, Level level) {
        super(type, level);
    }
}
