/*
 * Wraps every container click. At the head it takes a NavalCargo.before snapshot for server
 * players, and at return it passes that snapshot to NavalCargo.after. The snapshot lives in a
 * field on each menu between the two points.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.naval.NavalCargo;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractContainerMenu.class)
abstract class NavalCargoMixin {
    @Unique
    private NavalCargo.Before forest$navalCargo;

    @Inject(method = "clicked", at = @At("HEAD"))
    private void forest$before(int slot, int button, ContainerInput input, Player p, CallbackInfo ci) {
        // Always reassigned at the head, null for non-server players, so a snapshot left over from
        // an earlier click is never used.
        forest$navalCargo = p instanceof ServerPlayer server ? NavalCargo.before(server, (AbstractContainerMenu) (Object) this) : null;
    }

    @Inject(method = "clicked", at = @At("RETURN"))
    private void forest$after(int slot, int button, ContainerInput input, Player p, CallbackInfo ci) {
        NavalCargo.Before before = forest$navalCargo;
        // Cleared before after runs, so the menu does not keep holding the snapshot.
        forest$navalCargo = null;
        if (p instanceof ServerPlayer server) NavalCargo.after(server, (AbstractContainerMenu) (Object) this, before);
    }
}
