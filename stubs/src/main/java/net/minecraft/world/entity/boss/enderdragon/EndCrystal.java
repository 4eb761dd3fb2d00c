// Stand-in for Minecraft's net.minecraft.world.entity.boss.enderdragon.EndCrystal: a plain entity kept in its level.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EndCrystal extends Entity {
    public EndCrystal(EntityType<? extends EndCrystal> type, Level level) {
        super(type, level);
    }

    @Override
    public boolean canBeHitByProjectile() {
        return true;
    }

    /**
     * Defers to Entity here; the game's crystal explodes when hurt.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return super.hurtServer(level, source, amount);
    }
}
