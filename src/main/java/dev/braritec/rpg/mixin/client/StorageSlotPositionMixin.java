/*
 * Exposes setters for a Slot's x and y screen coordinates through StorageSlotPosition, so storage
 * screens can move slots after they are built.
 */
package dev.braritec.rpg.mixin.client;

import dev.braritec.rpg.client.storage.StorageSlotPosition;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Slot.class)
public interface StorageSlotPositionMixin extends StorageSlotPosition {
    @Mutable @Accessor("x") @Override void forest$setX(int x);
    @Mutable @Accessor("y") @Override void forest$setY(int y);
}
