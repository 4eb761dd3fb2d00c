/*
 * Saves and loads this mod's extra data alongside vanilla block-entity data. Hoppers get their
 * filter settings, and piston moving block entities get a raw compound payload, each under its own
 * namespaced key. Loading and saving are symmetric: the same keys and codecs are used in both
 * directions, with the values held in the attachment classes between the two.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.hopper.HopperFilterAttachments;
import dev.braritec.rpg.hopper.HopperFilterData;
import dev.braritec.rpg.piston.MovingBlockEntityAttachments;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.piston.PistonMovingBlockEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Priority 900 is lower than the Mixin default of 1000, so this mixin is applied before
 * default-priority mixins on BlockEntity.
 */
@Mixin(value = BlockEntity.class, priority = 900)
abstract class BlockEntityLoaderDataMixin {
    @Inject(
            method = {"loadWithComponents", "loadCustomOnly"},
            at = @At("TAIL")
    )
    private void forest$import(ValueInput input, CallbackInfo ci) {
        BlockEntity self = (BlockEntity) (Object) this;
        if (self instanceof HopperBlockEntity hopper) {
            input.read("braritec_rpg:hopper_filters", HopperFilterData.CODEC)
                    .ifPresent(data -> HopperFilterAttachments.set(hopper, data));
        }
        if (self instanceof PistonMovingBlockEntity moving) {
            input.read("braritec_rpg:moving_block_entity_payload", CompoundTag.CODEC)
                    .ifPresent(data -> MovingBlockEntityAttachments.set(moving, data));
        }
    }

    /**
     * Full descriptors pick exactly the ValueOutput overloads of both save methods.
     */
    @Inject(
            method = {
                    "saveWithoutMetadata(Lnet/minecraft/world/level/storage/ValueOutput;)V",
                    "saveCustomOnly(Lnet/minecraft/world/level/storage/ValueOutput;)V"
            },
            at = @At("TAIL")
    )
    private void forest$export(ValueOutput output, CallbackInfo ci) {
        BlockEntity self = (BlockEntity) (Object) this;
        if (self instanceof HopperBlockEntity hopper) {
            // Hopper filters are always written, whatever value HopperFilterAttachments.get
            // returns.
            output.store("braritec_rpg:hopper_filters", HopperFilterData.CODEC, HopperFilterAttachments.get(hopper));
        }
        if (self instanceof PistonMovingBlockEntity moving) {
            CompoundTag data = MovingBlockEntityAttachments.get(moving);
            // The piston payload is written only when one is attached, so moving blocks without
            // captured data get no extra key.
            if (data != null) {
                output.store("braritec_rpg:moving_block_entity_payload", CompoundTag.CODEC, data);
            }
        }
    }
}
