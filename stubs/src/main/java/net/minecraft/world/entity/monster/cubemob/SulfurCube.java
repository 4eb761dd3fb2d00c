// Stand-in for Minecraft's net.minecraft.world.entity.monster.cubemob.SulfurCube: a sulfur cube that can be primed.
package net.minecraft.world.entity.monster.cubemob;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * A cube mob that always reports unprimed and able to explode.
 */
public class SulfurCube extends AbstractCubeMob {
    private boolean primed;
    private boolean canExplode = true;

    public SulfurCube(EntityType<? extends SulfurCube> type, Level level) {
        super(type, level);
    }

    public boolean isPrimed() {
        return primed;
    }

    public boolean canExplode() {
        return canExplode;
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return super.hurtServer(level, source, amount);
    }
}
