/*
 * Catches a server player's interaction with an entity before vanilla handles it and offers it to
 * each feature service in a fixed order. The first boolean handler that returns true ends the
 * chain with SUCCESS and cancels vanilla handling. Otherwise ReefService.fish, then
 * HusbandryService.interact, may return a result, which replaces vanilla's. If both return null,
 * the vanilla interaction goes ahead. Client-side players never enter the chain.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.air.AerialService;
import dev.braritec.rpg.industry.allay.AllayService;
import dev.braritec.rpg.industry.highlands.HighlandStudy;
import dev.braritec.rpg.industry.husbandry.HusbandryService;
import dev.braritec.rpg.industry.illager.IllagerService;
import dev.braritec.rpg.industry.linked.LinkedFauna;
import dev.braritec.rpg.industry.naval.NavalService;
import dev.braritec.rpg.industry.pets.PetService;
import dev.braritec.rpg.industry.piglin.PiglinRelations;
import dev.braritec.rpg.industry.reef.ReefService;
import dev.braritec.rpg.industry.stables.StableService;
import dev.braritec.rpg.industry.voyage.VoyageService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
abstract class HusbandryInteractionMixin {
    @Inject(method = "interactOn", at = @At("HEAD"), cancellable = true)
    private void forest$livestock(Entity e, InteractionHand hand, Vec3 hit, CallbackInfoReturnable<InteractionResult> ci) {
        if ((Object) this instanceof ServerPlayer p) {
            // The order matters: || short-circuits, so a later service never sees an interaction
            // that an earlier one claimed. LinkedFauna is asked first and PetService last.
            if (LinkedFauna.care(p, e, hand) || PiglinRelations.interact(p, e, hand)
                    || IllagerService.interact(p, e, hand) || NavalService.interact(p, e, hand)
                    || AerialService.interact(p, e, hand) || VoyageService.interact(p, e, hand)
                    || StableService.interact(p, e, hand) || HighlandStudy.interact(p, e, hand)
                    || AllayService.interact(p, e, hand) || PetService.interact(p, e, hand)) {
                ci.setReturnValue(InteractionResult.SUCCESS);
                return;
            }
            // These two return an InteractionResult rather than a boolean, and it is passed
            // through unchanged, so they can also report results other than SUCCESS. Null means
            // not handled.
            InteractionResult r = ReefService.fish(p, e, hand);
            if (r == null) r = HusbandryService.interact(p, e, hand);
            if (r != null) ci.setReturnValue(r);
        }
    }
}
