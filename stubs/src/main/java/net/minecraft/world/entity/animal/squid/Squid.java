// Stand-in for Minecraft's net.minecraft.world.entity.animal.squid.Squid: a squid.
package net.minecraft.world.entity.animal.squid;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * The game's squid extends AgeableWaterCreature.
 */
public class Squid extends AgeableMob {
    public Squid(EntityType<? extends Squid> type, Level level) {
        super(type, level);
    }
}
