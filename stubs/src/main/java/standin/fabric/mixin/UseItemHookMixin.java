// Stand-in for Fabric API's hook of item use: its UseItemCallback listeners have the first say when a player uses the held item.
package standin.fabric.mixin;

import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** At the head of useItem, with the default priority: mods' hooks of higher priority there run after it. */
@Mixin(ServerPlayerGameMode.class)
abstract class UseItemHookMixin {
    @Inject(method = "useItem", at = @At("HEAD"), cancellable = true)
    private void standin$useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand,
            CallbackInfoReturnable<InteractionResult> callback) {
        InteractionResult result = UseItemCallback.EVENT.invoker().interact(player, level, hand);
        if (result != InteractionResult.PASS) callback.setReturnValue(result);
    }
}
