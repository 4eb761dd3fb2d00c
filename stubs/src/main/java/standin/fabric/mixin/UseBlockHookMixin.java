// Stand-in for Fabric API's hook of block use: its UseBlockCallback listeners have the first say when a player uses a block.
package standin.fabric.mixin;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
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

/** At the head of useItemOn, with the default priority: mods' hooks of higher priority there run after it. */
@Mixin(ServerPlayerGameMode.class)
abstract class UseBlockHookMixin {
    @Inject(method = "useItemOn", at = @At("HEAD"), cancellable = true)
    private void standin$useBlock(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit,
            CallbackInfoReturnable<InteractionResult> callback) {
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
        if (result != InteractionResult.PASS) callback.setReturnValue(result);
    }
}
