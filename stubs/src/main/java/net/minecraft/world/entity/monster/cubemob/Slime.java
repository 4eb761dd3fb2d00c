// Stand-in for Minecraft's net.minecraft.world.entity.monster.cubemob.Slime: a slime.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A cube mob adding nothing.
 */
public class Slime extends AbstractCubeMob {
    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
    }
}
