// Stand-in for Minecraft's net.minecraft.world.level.ServerExplosion: an explosion on the server, keeping its settings.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.phys.Vec3;

public class ServerExplosion implements Explosion {
    private final ServerLevel level;
    private final Entity source;
    private final DamageSource damageSource;
    private final ExplosionDamageCalculator damageCalculator;
    private final Vec3 center;
    private final float radius;
    private final boolean fire;
    private final BlockInteraction blockInteraction;

    public ServerExplosion(ServerLevel level, Entity source, DamageSource damageSource, ExplosionDamageCalculator damageCalculator, Vec3 center, float radius, boolean fire, BlockInteraction blockInteraction) {
        this.level = level;
        this.source = source;
        this.damageSource = damageSource;
        this.damageCalculator = damageCalculator == null ? new ExplosionDamageCalculator() : damageCalculator;
        this.center = center;
        this.radius = radius;
        this.fire = fire;
        this.blockInteraction = blockInteraction;
    }

    @Override
    public BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }

    @Override
    public Entity getDirectSourceEntity() {
        return source;
    }

    @Override
    public LivingEntity getIndirectSourceEntity() {
        Entity at = source;
        for (int i = 0; i < 8 && at != null; i++) {
            if (at instanceof LivingEntity living) return living;
            at = at instanceof TraceableEntity traceable ? traceable.getOwner() : null;
        }
        return null;
    }

    public DamageSource getDamageSource() {
        return damageSource;
    }

    public ExplosionDamageCalculator getDamageCalculator() {
        return damageCalculator;
    }

    @Override
    public float radius() {
        return radius;
    }

    @Override
    public Vec3 center() {
        return center;
    }

    @Override
    public ServerLevel level() {
        return level;
    }

    public boolean isFire() {
        return fire;
    }

    @Override
    public boolean canTriggerBlocks() {
        return blockInteraction == BlockInteraction.TRIGGER_BLOCK;
    }

    @Override
    public boolean shouldAffectBlocklikeEntities() {
        return blockInteraction != BlockInteraction.KEEP;
    }
}
