/*
 * Hooks the golem's chest-opening setter so every position it stores is also handed to
 * CopperGolemMemoryService together with the golem itself.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.copper.CopperGolemMemoryService;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.animal.golem.CopperGolem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records each chest position the copper golem opens.
 */
@Mixin(CopperGolem.class)
abstract class CopperGolemMixin {
    /**
     * Runs at TAIL, after the setter has stored the position, and passes pos on exactly as
     * received.
     */
    @Inject(method = "setOpenedChestPos", at = @At("TAIL"))
    private void braritec$rememberOpenedChest(BlockPos pos, CallbackInfo ci) {
        CopperGolemMemoryService.remember((CopperGolem) (Object) this, pos);
    }
}
