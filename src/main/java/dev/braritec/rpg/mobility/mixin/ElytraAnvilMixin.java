/*
 * Hooks the anvil's result computation at both ends. Before it runs, both input stacks pass
 * through AerialMobilityRules.sanitize. After it runs, the output slot is emptied and the level
 * cost reset to zero whenever hasForbidden flags the result. Because hasForbidden returns false,
 * the vanilla result is kept.
 */
package dev.braritec.rpg.mobility.mixin;

import dev.braritec.rpg.mobility.AerialMobilityRules;

import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AnvilMenu.class)
abstract class ElytraAnvilMixin {
    /**
     * Shadow of the anvil's level-cost slot. It is zeroed together with the cleared output, so an
     * empty result shows no cost.
     */
    @Shadow @Final private DataSlot cost;

    @Inject(method = "createResult", at = @At("HEAD"))
    private void forest$migrateRepairInputs(CallbackInfo ci) {
        AnvilMenu menu = (AnvilMenu) (Object) this;
        // Slots 0 and 1 are the two inputs; slot 2, checked at the tail, is the output.
        AerialMobilityRules.sanitize(menu.getSlot(0).getItem());
        AerialMobilityRules.sanitize(menu.getSlot(1).getItem());
    }

    @Inject(method = "createResult", at = @At("TAIL"))
    private void forest$rejectForbiddenResult(CallbackInfo ci) {
        AnvilMenu menu = (AnvilMenu) (Object) this;
        if (AerialMobilityRules.hasForbidden(menu.getSlot(2).getItem())) {
            menu.getSlot(2).set(ItemStack.EMPTY);
            cost.set(0);
        }
    }
}
