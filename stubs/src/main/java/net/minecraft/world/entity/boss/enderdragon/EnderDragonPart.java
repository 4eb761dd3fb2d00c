// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EnderDragonPart: a named part of the ender dragon that passes damage to it.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;

public class EnderDragonPart extends Entity {
    public final EnderDragon parentMob;
    public final String name;
    private final EntityDimensions size;

    public EnderDragonPart(EnderDragon parentMob, String name, float width, float height) {
        super(parentMob.getType(), parentMob.level());
        this.parentMob = parentMob;
        this.name = name;
        this.size = EntityDimensions.scalable(width, height);
        refreshDimensions();
    }

    @Override
    public EntityDimensions getDefaultDimensions(net.minecraft.world.entity.Pose pose) {
        return size;
    }

    @Override
    public boolean canBeHitByProjectile() {
        return true;
    }

    /**
     * Pickable only while the dragon lives here; the game's parts always are.
     */
    @Override
    public boolean isPickable() {
        return parentMob.isAlive();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return !isInvulnerable() && parentMob.hurt(level, this, source, amount);
    }
}
