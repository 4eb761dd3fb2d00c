/*
 * Stamps freshness on a crafter's output at the moment the crafter actually dispenses it, by
 * passing the result stack to Freshness.prepared at the head of dispenseItem.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.nutrition.Freshness;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(CrafterBlock.class)
abstract class FreshnessCrafterMixin {
    @Inject(method = "dispenseItem", at = @At("HEAD"))
    private void forest$actualCraft(ServerLevel level, BlockPos pos,
            CrafterBlockEntity crafter, ItemStack result, BlockState state,
            RecipeHolder<?> recipe, CallbackInfo ci) {
        // This runs before the vanilla body, so the stack is prepared before dispenseItem does
        // anything with it. The call receives the result stack itself, so any change it makes is
        // carried in the stack that vanilla then handles.
        Freshness.prepared(level.getServer(), result);
    }
}
