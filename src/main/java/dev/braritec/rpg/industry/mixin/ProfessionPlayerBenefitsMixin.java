/*
 * Adjusts three player values after vanilla computes them: block breaking speed, block interaction
 * range and luck. Each hook takes vanilla's return value and replaces it with the
 * profession-adjusted one, on both client and server.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionBenefits;
import dev.braritec.rpg.profession.ProfessionConfig;
import dev.braritec.rpg.profession.ProfessionFishing;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
abstract class ProfessionPlayerBenefitsMixin {
    @Inject(method = "getDestroySpeed", at = @At("RETURN"), cancellable = true)
    private void forest$miningSpeed(BlockState state, CallbackInfoReturnable<Float> ci) {
        ci.setReturnValue(ProfessionBenefits.speed((Player) (Object) this, state, ci.getReturnValueF()));
    }

    @Inject(method = "blockInteractionRange", at = @At("RETURN"), cancellable = true)
    private void forest$utilityRange(CallbackInfoReturnable<Double> ci) {
        ci.setReturnValue(ProfessionBenefits.range((Player) (Object) this, ci.getReturnValueD()));
    }

    @Inject(method = "getLuck", at = @At("RETURN"), cancellable = true)
    private void forest$fishingLuck(CallbackInfoReturnable<Float> ci) {
        Player p = (Player) (Object) this;
        // Fishing luck is added only for the player the fishing logic currently marks as owner, so
        // luck read in any other situation is unchanged.
        if (ProfessionFishing.owner() == p) {
            // A server player reads the cap from the server config, while the client uses the cap
            // it holds locally.
            double cap = p instanceof ServerPlayer sp ? ProfessionConfig.get(sp.level().getServer()).luckCap() : ProfessionBenefits.clientLuckCap();
            // The bonus is divided by 1000 and then capped; for example, a bonus of 250 adds 0.25
            // luck unless the cap is lower.
            ci.setReturnValue(ci.getReturnValueF() + (float) Math.min(cap, ProfessionBenefits.bonus(p, Profession.FISHING) / 1000.0));
        }
    }
}
