/*
 * Attaches an AllayTask to each allay and lets AllayService drive its behaviour. Each server AI
 * step first goes to AllayService.tick, which can take the place of vanilla AI for that step. Item
 * pickups are filtered through pickupAllowed. The task is saved and loaded with the allay's other
 * data, so assignments persist across reloads.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.allay.AllayService;
import dev.braritec.rpg.industry.allay.AllayTask;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Allay.class)
abstract class AllayWorkMixin implements AllayTask.Carrier {
    /**
     * One task per allay, created with the entity and never replaced, so forest$allay always
     * returns the same instance.
     */
    @Unique private final AllayTask forest$task = new AllayTask();

    @Override public AllayTask forest$allay() { return forest$task; }

    @Inject(method = "customServerAiStep", at = @At("HEAD"), cancellable = true)
    private void forest$work(ServerLevel level, CallbackInfo ci) {
        // A true result means the service handled this step, so vanilla AI is skipped entirely.
        if (AllayService.tick((Allay) (Object) this, level)) ci.cancel();
    }

    @Inject(method = "pickUpItem", at = @At("HEAD"), cancellable = true)
    private void forest$pickup(ServerLevel level, ItemEntity item, CallbackInfo ci) {
        if (!AllayService.pickupAllowed((Allay) (Object) this, item)) ci.cancel();
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void forest$save(ValueOutput output, CallbackInfo ci) { forest$task.save(output); }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void forest$load(ValueInput input, CallbackInfo ci) { forest$task.load(input); }
}
