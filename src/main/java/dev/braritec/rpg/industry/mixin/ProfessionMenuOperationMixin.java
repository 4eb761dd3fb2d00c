/*
 * Wraps each container click by a server player in a profession operation scope. Once the click
 * finishes, whether it returns or throws, pending profession work is reconciled.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.profession.ProfessionMenu;
import dev.braritec.rpg.profession.ProfessionOperation;
import dev.braritec.rpg.profession.ProfessionWork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(AbstractContainerMenu.class)
abstract class ProfessionMenuOperationMixin {
    @WrapMethod(method = "clicked")
    private void forest$stableOperation(int slot, int button, ContainerInput input, Player player, Operation<Void> original) {
        // Profession menus themselves are not wrapped, and neither is any click made before
        // profession work is ready.
        if (player instanceof ServerPlayer p && ProfessionWork.ready() && !((Object) this instanceof ProfessionMenu)) {
            try (ProfessionOperation scope = ProfessionOperation.begin(p)) {
                original.call(slot, button, input, player);
            } finally {
                // Runs in finally so reconciliation happens even if the click throws. The
                // try-with-resources scope has already closed by the time this line runs.
                if (ProfessionWork.data(p).pending()) ProfessionWork.reconcile(p);
            }
            return;
        }
        // Client clicks and excluded clicks run vanilla unchanged.
        original.call(slot, button, input, player);
    }
}
