/*
 * Lets an ElectricInspector inspect supported blocks before the block's own item-use handling
 * runs. An inspected chest or door is therefore not opened or toggled.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.electric.ElectricInspector;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.BlockStateBase.class)
abstract class ElectricInspectorUseMixin {
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void forest$inspectBeforeOpening(ItemStack held, Level level, Player player, InteractionHand hand,
            BlockHitResult hit, CallbackInfoReturnable<InteractionResult> callback) {
        // Applies only when the held item is an inspector and ElectricInspector.handles accepts
        // this block state; everything else keeps vanilla behaviour.
        if (!(held.getItem() instanceof ElectricInspector inspector)
                || !ElectricInspector.handles((BlockState) (Object) this)) return;
        // The result of the inspector's useOn becomes the interaction result, and the block's own
        // handling is cancelled.
        callback.setReturnValue(inspector.useOn(new UseOnContext(player, hand, hit)));
    }
}
