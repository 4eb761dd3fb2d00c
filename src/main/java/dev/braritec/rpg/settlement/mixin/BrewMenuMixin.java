/*
 * Intercepts button clicks on every container menu and handles button 61 only when the menu is a
 * BrewingStandMenu, asking BrewService to open for the stand's position. Any other button or menu
 * returns at once, leaving vanilla handling untouched.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.brewing.BrewAccess;
import dev.braritec.rpg.settlement.brewing.BrewService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.BrewingStandMenu;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AbstractContainerMenu.class)
abstract class BrewMenuMixin {
    @Inject(method = "clickMenuButton", at = @At("HEAD"), cancellable = true)
    private void notebook(Player player, int button, CallbackInfoReturnable<Boolean> info) {
        // Button 61 is sent by the notebook button on the brewing stand screen
        if (button != 61 || !((Object) this instanceof BrewingStandMenu menu)) return;
        // The conditions short-circuit in order: a server player, this menu is the player's open
        // one, still in reach, nothing on the cursor, and the container is a real stand block
        // entity. BrewService.open runs only when all of these pass.
        boolean ok = player instanceof ServerPlayer serverPlayer
                && serverPlayer.containerMenu == menu && menu.stillValid(player) && menu.getCarried().isEmpty()
                && ((BrewAccess) menu).forest$stand() instanceof BrewingStandBlockEntity stand
                && BrewService.open(serverPlayer, stand.getBlockPos());
        // Button 61 on a brewing menu always cancels vanilla handling; false reports the click as
        // rejected.
        info.setReturnValue(ok);
    }
}
