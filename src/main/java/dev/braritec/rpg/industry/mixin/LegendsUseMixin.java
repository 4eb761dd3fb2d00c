/*
 * Takes over block use for any held `LegendsItem` on the server, so `LegendsRuntime` decides the
 * result instead of the vanilla interaction.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.legends.LegendsItem;
import dev.braritec.rpg.industry.legends.LegendsRuntime;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ServerPlayerGameMode.class)
public abstract class LegendsUseMixin {
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void forest$legends(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit, CallbackInfoReturnable<InteractionResult> callback) {
        if (stack.getItem() instanceof LegendsItem item) {
            boolean used = LegendsRuntime.use(player, item.kind, stack, hand, hit);
            BlockState state = level.getBlockState(hit.getBlockPos());
            // Old and new state are both the current one, so this only resends the targeted block
            // to clients whatever the use changed or left alone.
            level.sendBlockUpdated(hit.getBlockPos(), state, state, Block.UPDATE_ALL);
            // Setting a return value cancels vanilla `useItemOn`. Block interaction and normal
            // item use therefore never run for these stacks, even when `use` returns false and the
            // result is FAIL.
            callback.setReturnValue(used ? InteractionResult.SUCCESS : InteractionResult.FAIL);
        }
    }
}
