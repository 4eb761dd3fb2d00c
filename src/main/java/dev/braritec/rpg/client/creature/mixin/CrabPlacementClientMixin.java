/*
 * Wraps Minecraft.startUseItem. When the current target is a miss and CrabClawReach reports the
 * claw equipped, it swaps the client's hit result for a ray one block longer. It puts the original
 * back when the method returns.
 */
package dev.braritec.rpg.client.creature.mixin;

import dev.braritec.rpg.creature.CrabClawReach;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Verlängert beim Platzieren den verfehlten Strahl um einen Block, solange die Schere dafür ausgerüstet ist. */
@Mixin(Minecraft.class)
abstract class CrabPlacementClientMixin {

    @Shadow public LocalPlayer player;
    @Shadow public HitResult hitResult;

    /**
     * Holds the replaced hit between HEAD and RETURN; null means there is nothing to restore.
     */
    @Unique private HitResult forest$originalHit;

    @Inject(method = "startUseItem", at = @At("HEAD"))
    private void forest$placementRay(CallbackInfo ci) {
        // Cleared first, so a value left from an earlier call is never restored.
        forest$originalHit = null;
        if (player == null || hitResult == null) return;
        if (hitResult.getType() != HitResult.Type.MISS) return;
        if (CrabClawReach.equippedForPlacement(player)) {
            forest$originalHit = hitResult;
            // Picks again one unit beyond the player's interaction range, so a range of 4.5
            // becomes 5.5, at partial tick 1.0 and without fluids.
            hitResult = player.pick(player.blockInteractionRange() + 1.0, 1.0f, false);
        }
    }

    @Inject(method = "startUseItem", at = @At("RETURN"))
    private void forest$restoreMiningRay(CallbackInfo ci) {
        if (forest$originalHit != null) {
            // Restores the original miss so code after startUseItem sees it again.
            hitResult = forest$originalHit;
            forest$originalHit = null;
        }
    }
}
