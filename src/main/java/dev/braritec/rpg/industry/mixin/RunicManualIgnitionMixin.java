/*
 * Lets a sneaking player with flint and steel or a fire charge still trigger the TNT block's own
 * use when MeasuredFuse.chosen reports a chosen fuse for that item. It does this by answering
 * false to the secondary-use check inside useItemOn. In every other case vanilla's answer is
 * passed through unchanged.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.braritec.rpg.industry.mastery.MeasuredFuse;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** A sneaking player with a chosen measured fuse still reaches the TNT block's own interaction. */
@Mixin(ServerPlayerGameMode.class)
abstract class RunicManualIgnitionMixin {
    @WrapOperation(method = "useItemOn", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerPlayer;isSecondaryUseActive()Z"))
    private boolean forest$chosenIgnition(ServerPlayer player, Operation<Boolean> original,
            @Local(argsOnly = true) ItemStack item, @Local(argsOnly = true) BlockHitResult hit) {
        boolean secondary = original.call(player);
        // All four conditions must hold: the player is sneaking, holds a fire item, has a measured
        // fuse chosen, and the targeted block is TNT. Then useItemOn sees no secondary use and
        // proceeds to the block's interaction.
        if (secondary && (item.is(Items.FLINT_AND_STEEL) || item.is(Items.FIRE_CHARGE))
                && MeasuredFuse.chosen(player, item)
                && player.level().getBlockState(hit.getBlockPos()).getBlock() instanceof TntBlock)
            return false;
        return secondary;
    }
}
