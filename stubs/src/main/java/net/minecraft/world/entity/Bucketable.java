// Stand-in for Minecraft's net.minecraft.world.entity.Bucketable: a mob that can be caught in a bucket.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public interface Bucketable {
    boolean fromBucket();

    void setFromBucket(boolean fromBucket);

    ItemStack getBucketItemStack();

    /** Takes back what a bucket kept of the mob as it is let out. */
    default void loadFromBucketTag(CompoundTag tag) {
    }
}
