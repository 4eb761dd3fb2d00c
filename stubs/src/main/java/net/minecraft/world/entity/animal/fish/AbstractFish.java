// Stand-in for Minecraft's net.minecraft.world.entity.animal.fish.AbstractFish: a fish that may come from a bucket and swims its way through water.
package net.minecraft.world.entity.animal.fish;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Bucketable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.navigation.WaterBoundPathNavigation;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class AbstractFish extends PathfinderMob implements Bucketable {
    private boolean fromBucket;

    public AbstractFish(EntityType<? extends AbstractFish> type, Level level) {
        super(type, level);
        this.moveControl = new FishMoveControl(this);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 3.0);
    }

    /** A fish finds its way through water. */
    @Override
    protected PathNavigation createNavigation(Level level) {
        return new WaterBoundPathNavigation(this, level);
    }

    /** In water a fish swims: its input pushes it every way it heads, up and down too, the water holds it up and slows it. */
    @Override
    public void travel(Vec3 input) {
        if (!isInWater()) {
            super.travel(input);
            return;
        }
        moveRelative(0.02F, input);
        move(MoverType.SELF, getDeltaMovement());
        setDeltaMovement(getDeltaMovement().scale(0.9));
    }

    /** In water a fish heads straight for the wanted position, rising or sinking toward it; out of water it moves as a mob does. */
    private static class FishMoveControl extends MoveControl<AbstractFish> {
        FishMoveControl(AbstractFish fish) {
            super(fish);
        }

        @Override
        public void tick() {
            if (!mob.isInWater()) {
                super.tick();
                return;
            }
            mob.yya = 0.0F;
            if (operation != Operation.MOVE_TO) {
                mob.setZza(0.0F);
                return;
            }
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX(), dy = wantedY - mob.getY(), dz = wantedZ - mob.getZ();
            double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (length < 1.0E-4) {
                mob.setZza(0.0F);
                return;
            }
            mob.setYRot((float) (Math.atan2(dz, dx) * (180.0 / Math.PI)) - 90.0F);
            float speed = (float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED));
            mob.setSpeed(speed * (float) (Math.sqrt(dx * dx + dz * dz) / length));
            mob.yya = speed * (float) (dy / length);
        }
    }

    public boolean fromBucket() {
        return fromBucket;
    }

    public void setFromBucket(boolean value) {
        this.fromBucket = value;
    }

    public ItemStack getBucketItemStack() {
        return ItemStack.EMPTY;
    }

    protected SoundEvent getFlopSound() {
        return null;
    }

    @Override
    protected void registerGoals() {
        super.registerGoals();
    }

    @Override
    public void loadFromBucketTag(CompoundTag tag) {
        tag.getFloat("Health").ifPresent(this::setHealth);
    }

    /** A fish remembers in its data whether it came from a bucket. */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putBoolean("FromBucket", fromBucket);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        fromBucket = input.getBooleanOr("FromBucket", false);
    }
}
