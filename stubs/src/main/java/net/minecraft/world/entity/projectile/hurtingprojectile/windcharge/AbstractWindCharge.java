// Stand-in for Minecraft's net.minecraft.world.entity.projectile.hurtingprojectile.windcharge.AbstractWindCharge: a wind charge.
package net.minecraft.world.entity.projectile.hurtingprojectile.windcharge;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;

/**
 * Nothing bursts on hit here, unlike Minecraft's wind charge.
 */
public abstract class AbstractWindCharge extends Projectile {
    protected AbstractWindCharge(EntityType<? extends AbstractWindCharge> type, Level level) {
        super(type, level);
    }
}
