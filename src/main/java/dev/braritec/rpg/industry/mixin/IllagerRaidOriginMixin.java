/*
 * Marks a raider with the forest_raid_origin tag once it is given a raid. On load it marks it
 * again if the raider still has a raid or its save holds a non-negative RaidId. The mark therefore
 * outlasts the raid itself, and the loot filter for evokers relies on it.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.storage.ValueInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Raider.class)
abstract class IllagerRaidOriginMixin {
    @Inject(method = "setCurrentRaid", at = @At("TAIL"))
    private void forest$origin(Raid raid, CallbackInfo ci) {
        // Setting the raid to null never removes the tag, so leaving a raid keeps the mark.
        if (raid != null) ((Raider) (Object) this).addTag("forest_raid_origin");
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void forest$legacyRaid(ValueInput input, CallbackInfo ci) {
        Raider self = (Raider) (Object) this;
        // The -1 default means a save without RaidId counts as having no raid.
        if (self.getCurrentRaid() != null || input.getIntOr("RaidId", -1) >= 0)
            self.addTag("forest_raid_origin");
    }
}
