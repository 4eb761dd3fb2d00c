/*
 * Schooling fish entity whose kind string picks its bucket item: kind "x" is picked up as the
 * catalog item "x_bucket". It uses the cod flop sound.
 */
package dev.braritec.rpg.industry.linked;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.fish.AbstractSchoolingFish;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class LinkedFish extends AbstractSchoolingFish {
    public final String kind;

    public LinkedFish(EntityType<? extends LinkedFish> t, Level l, String kind) {
        super(t, l);
        this.kind = kind;
    }

    @Override protected SoundEvent getFlopSound() { return SoundEvents.COD_FLOP; }
    @Override public ItemStack getBucketItemStack() { return new ItemStack(LinkedCatalog.item(kind + "_bucket")); }
}
