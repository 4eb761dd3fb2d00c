/*
 * Gives every fish its own ReefFishData, reachable through the ReefFishData.Carrier interface, and
 * wires it into goals and saving for fish that ReefEnvironment supports. Supported fish gain a
 * ReefFishGoal at priority 3 and write and read their reef data alongside the vanilla save data.
 * Unsupported fish still carry the object but never persist it.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.reef.ReefEnvironment;
import dev.braritec.rpg.industry.reef.ReefFishData;
import dev.braritec.rpg.industry.reef.ReefFishGoal;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractFish.class)
abstract class ReefFishMixin implements ReefFishData.Carrier {
    /**
     * Created with each fish and never reassigned; clear() resets it in place.
     */
    @Unique private final ReefFishData forest$reef = new ReefFishData();

    @Override
    public ReefFishData forest$reef() {
        return forest$reef;
    }

    @Inject(method = "registerGoals", at = @At("TAIL"))
    private void forest$routine(CallbackInfo ignored) {
        AbstractFish fish = (AbstractFish) (Object) this;
        if (ReefEnvironment.supports(fish)) {
            fish.getGoalSelector().addGoal(3, new ReefFishGoal(fish));
        }
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void forest$save(ValueOutput output, CallbackInfo ignored) {
        if (ReefEnvironment.supports((AbstractFish) (Object) this)) {
            forest$reef.save(output);
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void forest$load(ValueInput input, CallbackInfo ignored) {
        if (ReefEnvironment.supports((AbstractFish) (Object) this)) {
            forest$reef.load(input);
        }
    }

    @Inject(method = "loadFromBucketTag", at = @At("TAIL"))
    private void forest$newHome(CompoundTag tag, CallbackInfo ignored) {
        // A fish loaded from a bucket tag starts with cleared reef data whatever the tag held, so
        // it keeps no earlier reef state.
        forest$reef.clear();
    }
}
