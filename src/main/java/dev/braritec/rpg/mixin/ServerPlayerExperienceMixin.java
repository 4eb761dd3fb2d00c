/*
 * Replaces the points argument of ServerPlayer.giveExperiencePoints at HEAD with the result of
 * IntelligenceExperienceService.apply, so all of the method's own handling works with the adjusted
 * amount.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.attributes.IntelligenceExperienceService;

import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(ServerPlayer.class)
abstract class ServerPlayerExperienceMixin {
    @ModifyVariable(method = "giveExperiencePoints", at = @At("HEAD"), argsOnly = true)
    private int braritecRpg$applyIntelligenceExperience(int points) {
        return IntelligenceExperienceService.apply((ServerPlayer) (Object) this, points);
    }
}
