/*
 * A sheep variant that fights back. When a visible, attackable living entity hurts it, that entity
 * becomes its target for 160 ticks. Each server tick counts this down, then drops the target and
 * resets the synced pose byte once time runs out, or once the target dies or moves beyond 12
 * blocks. Attacks come from a BestiaryAttackGoal at priority 1, and breeding works only between
 * two horned sheep.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.industry.forging.CreativeMobContexts;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.sheep.Sheep;
import net.minecraft.world.level.Level;

public final class HornedSheep extends Sheep {
    /**
     * Synced pose byte, which defaults to 0; bridgeMetadataBoundary exposes its data id.
     */
    private static final EntityDataAccessor<Byte> POSE =
            SynchedEntityData.defineId(HornedSheep.class, EntityDataSerializers.BYTE);
    /**
     * Ticks left in the current retaliation. It starts at 0, so any target is cleared on every
     * server tick until the sheep is hurt.
     */
    private int retaliation;

    public static int bridgeMetadataBoundary() {
        return POSE.id();
    }

    public HornedSheep(EntityType<? extends HornedSheep> type, Level level) {
        super(type, level);
        goalSelector.addGoal(1, new BestiaryAttackGoal(this, BestiaryKind.CANON_HORNED_SHEEP));
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(POSE, (byte) 0);
    }

    public byte pose() {
        return entityData.get(POSE);
    }

    public void pose(byte value) {
        entityData.set(POSE, value);
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean result = super.hurtServer(level, source, amount);
        // Retaliation happens only when the damage was actually applied and the source entity is a
        // living, attackable creature in sight.
        if (result && source.getEntity() instanceof LivingEntity attacker
                && canAttack(attacker) && hasLineOfSight(attacker)) {
            setTarget(attacker);
            retaliation = 160;
        }
        return result;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide()) {
            return;
        }
        if (retaliation > 0) {
            retaliation--;
        }
        // 144.0 is 12 squared. Dropping the target also returns the pose to 0.
        if (retaliation == 0 || getTarget() != null
                && (!getTarget().isAlive()
                || distanceToSqr(getTarget()) > 144.0)) {
            setTarget(null);
            pose((byte) 0);
        }
        if (level() instanceof ServerLevel level) {
            BestiaryDiscovery.discover(this, level);
        }
    }

    @Override
    public HornedSheep getBreedOffspring(ServerLevel level, AgeableMob other) {
        // Non-horned mates give no child. The child takes this parent's color and inherits
        // contexts from both parents, with other applied second.
        if (!(other instanceof HornedSheep)) {
            return null;
        }
        HornedSheep child = (HornedSheep) BestiaryTypes.type(BestiaryKind.CANON_HORNED_SHEEP)
                .create(level, EntitySpawnReason.BREEDING);
        if (child != null) {
            child.setColor(getColor());
            CreativeMobContexts.inherit(child, this);
            CreativeMobContexts.inherit(child, other);
        }
        return child;
    }

    @Override
    public boolean canMate(Animal other) {
        // Both sides must be HornedSheep, so a plain sheep is never accepted as a mate here.
        return other instanceof HornedSheep && super.canMate(other);
    }
}
