/*
 * Lets a player's quiver supply ammunition before the vanilla projectile search. It also runs the
 * `LivingTools` per-tick logic for server-side players.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.living.QuiverStorage;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
abstract class LivingToolsPlayerMixin {
    @Inject(method = "getProjectile", at = @At("HEAD"), cancellable = true)
    private void forest$quiver(ItemStack weapon, CallbackInfoReturnable<ItemStack> callback) {
        // An empty result means the quiver has nothing for this weapon. In that case the call is
        // not cancelled and vanilla looks through the hands and inventory as usual.
        ItemStack projectile = QuiverStorage.projectile((Player) (Object) this, weapon);
        if (!projectile.isEmpty()) {
            callback.setReturnValue(projectile);
        }
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$cord(CallbackInfo callback) {
        // `tick` runs for client players too, and only `ServerPlayer` instances reach
        // `LivingTools`.
        if ((Object) this instanceof ServerPlayer player) {
            LivingTools.tick(player);
        }
    }
}
