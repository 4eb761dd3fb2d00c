// Stand-in for Minecraft's net.minecraft.world.entity.animal.fish.AbstractFish: a fish that may come from a bucket.
package net.minecraft.world.entity.animal.fish;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.Bucketable;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class AbstractFish extends PathfinderMob implements Bucketable {
    private boolean fromBucket;

    public AbstractFish(EntityType<? extends AbstractFish> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.createMobAttributes().add(Attributes.MAX_HEALTH, 3.0);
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
