// Stand-in for Minecraft's net.minecraft.world.entity.monster.cubemob.MagmaCube: a magma cube.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A cube mob adding nothing.
 */
public class MagmaCube extends AbstractCubeMob {
    public MagmaCube(EntityType<? extends MagmaCube> type, Level level) {
        super(type, level);
    }
}
