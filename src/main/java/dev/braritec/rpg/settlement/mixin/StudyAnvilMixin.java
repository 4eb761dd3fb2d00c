/*
 * Calls the study service at the start of the anvil's take-result step, so it sees the first input
 * slot and the accepted result before the inputs are used up; only server-side players are passed
 * on.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.settlement.enchantstudy.StudyService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Observes an accepted anvil result before the menu clears the inputs.
 */
@Mixin(AnvilMenu.class)
abstract class StudyAnvilMixin {
    @Inject(method = "onTake", at = @At("HEAD"))
    private void studyAnvil(Player player, ItemStack result, CallbackInfo call) {
        if (player instanceof ServerPlayer serverPlayer) {
            // A mixin instance can only be cast to its target class by going through Object.
            AnvilMenu menu = (AnvilMenu) (Object) this;
            StudyService.anvil(serverPlayer, menu.getSlot(0).getItem(), result);
        }
    }
}
