/*
 * Runs before the server handles a player using an item on a block, and first offers the use to
 * JewelryService.attune. A non-null result becomes the interaction's result and stops vanilla
 * handling. Null leaves the normal use untouched.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.jewelry.JewelryService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
abstract class JewelryUseMixin {
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void forest$jewelry(ServerPlayer p, Level level, ItemStack source, InteractionHand hand, BlockHitResult hit,
                                CallbackInfoReturnable<InteractionResult> ci) {
        // A use aimed at a level other than the player's own is passed straight to vanilla, and
        // attune is not asked.
        if (level != p.level()) return;
        InteractionResult result = JewelryService.attune(p, source, hand, hit);
        if (result != null) ci.setReturnValue(result);
    }
}
