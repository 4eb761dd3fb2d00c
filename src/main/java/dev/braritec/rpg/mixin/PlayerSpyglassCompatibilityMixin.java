/*
 * Widens Player.isScoping after the vanilla check has run, so a player actively using any
 * SpyglassItem, subclasses included, counts as scoping.
 */
package dev.braritec.rpg.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.SpyglassItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Player.class)
abstract class PlayerSpyglassCompatibilityMixin {

    @Inject(method = "isScoping", at = @At("RETURN"), cancellable = true)
    private void braritecRpg$recognizeModdedSpyglass(CallbackInfoReturnable<Boolean> callback) {
        // A true vanilla result is kept as is; only a false result is checked again against the
        // item currently in use.
        if (callback.getReturnValue()) {
            return;
        }
        Player player = (Player) (Object) this;
        if (player.isUsingItem() && player.getUseItem().getItem() instanceof SpyglassItem) {
            callback.setReturnValue(true);
        }
    }
}
