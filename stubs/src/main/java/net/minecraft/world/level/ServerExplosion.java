// Stand-in for Minecraft's net.minecraft.world.level.ServerExplosion: an explosion on the server, keeping its settings.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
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

    /**
     * The fire flag is never read here, whereas Minecraft's explosion also places fire when it is
     * set.
     */
    public int explode() {
        List<BlockPos> positions = calculateExplodedPositions();
        hurtEntities();
        if (blockInteraction != BlockInteraction.KEEP) interactWithBlocks(positions);
        return positions.size();
    }

    /**
     * Takes each non-air block whose center lies within the radius and whose resistance passes one
     * fixed threshold, in place of Minecraft's rays of decaying, randomly scaled strength cast out
     * from the center.
     */
    private List<BlockPos> calculateExplodedPositions() {
        List<BlockPos> positions = new ArrayList<>();
        BlockPos origin = BlockPos.containing(center);
        int reach = Mth.ceil(radius);
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dy = -reach; dy <= reach; dy++) {
                for (int dz = -reach; dz <= reach; dz++) {
                    BlockPos pos = origin.offset(dx, dy, dz);
                    if (pos.getCenter().distanceTo(center) > radius) continue;
                    BlockState state = level.getBlockState(pos);
                    if (state.isAir()) continue;
                    Optional<Float> resistance = damageCalculator.getBlockExplosionResistance(this, level, pos, state, state.getFluidState());
                    if (resistance.isPresent() && (resistance.get() + 0.3F) * 0.3F >= radius) continue;
                    if (damageCalculator.shouldBlockExplode(this, level, pos, state, radius)) positions.add(pos);
                }
            }
        }
        return positions;
    }

    private void interactWithBlocks(List<BlockPos> blocks) {
        for (BlockPos pos : blocks) {
            level.getBlockState(pos).onExplosionHit(level, pos, this, (stack, at) -> Block.popResource(level, at, stack));
        }
    }

    private void hurtEntities() {
        float diameter = radius * 2.0F;
        AABB box = new AABB(center.x - diameter, center.y - diameter, center.z - diameter, center.x + diameter, center.y + diameter, center.z + diameter);
        for (Entity target : level.getEntities(source, box)) {
            if (!damageCalculator.shouldDamageEntity(this, target)) continue;
            // Impact lacks Minecraft's exposure factor, so blocks between the center and a target
            // do not shield it from damage or knockback here.
            double distance = Math.sqrt(target.distanceToSqr(center)) / diameter;
            if (distance > 1.0) continue;
            double impact = 1.0 - distance;
            target.hurtServer(level, damageSource, (float) ((impact * impact + impact) / 2.0 * 7.0 * diameter + 1.0));
            float knockback = damageCalculator.getKnockbackMultiplier(target);
            Vec3 push = target.position().subtract(center).normalize().scale(impact * knockback);
            target.push(push.x, push.y, push.z);
        }
    }
}
