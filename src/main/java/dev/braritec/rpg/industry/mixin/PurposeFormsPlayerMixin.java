/*
 * After a server player's openMenu call succeeds by returning a container id, tells PurposeForms
 * that the player opened a menu. Because the original call has already run, the new menu is in
 * place when PurposeForms is notified; an empty OptionalInt from a failed open triggers nothing.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.ui.PurposeForms;

import java.util.OptionalInt;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(ServerPlayer.class)
abstract class PurposeFormsPlayerMixin {
    @WrapMethod(method = "openMenu(Lnet/minecraft/world/MenuProvider;)Ljava/util/OptionalInt;")
    private OptionalInt forest$purposeOpen(MenuProvider provider, Operation<OptionalInt> original) {
        OptionalInt opened = original.call(provider);
        if (opened.isPresent()) {
            PurposeForms.opened((ServerPlayer) (Object) this);
        }
        return opened;
    }
}
