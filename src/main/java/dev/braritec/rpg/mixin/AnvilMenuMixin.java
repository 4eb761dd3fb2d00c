/*
 * Reworks the anvil's output and cost after vanilla createResult runs. The hasInfiniteMaterials
 * redirect makes vanilla treat every player as having infinite materials. After that,
 * UtilityRepair may replace the result outright. Otherwise, a pure repair is worked out again as
 * if neither input had prior work, and AnvilRepairQuote then sets the price. The result also keeps
 * the first item's old REPAIR_COST, so repeated repairs do not raise the penalty.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.industry.utility.UtilityRepair;
import dev.braritec.rpg.repair.AnvilRepairQuote;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AnvilMenu.class)
abstract class AnvilMenuMixin {
    @Shadow @Final private DataSlot cost;
    @Shadow private int repairItemCountCost;
    @Shadow private String itemName;
    /**
     * Reentry guard. It is true only while the hook below calls createResult a second time, so
     * that inner pass returns without quoting again.
     */
    @Unique private boolean braritecRpg$recalculatingRepair;

    @Redirect(
            method = "createResult",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/player/Player;hasInfiniteMaterials()Z")
    )
    private boolean braritecRpg$allowExpensiveResult(Player player) {
        // Every player takes the creative-style branch of each check guarded by this call inside
        // createResult.
        return true;
    }

    @Inject(method = "createResult", at = @At("RETURN"))
    private void braritecRpg$quoteRepeatableRepair(CallbackInfo ci) {
        if (braritecRpg$recalculatingRepair) {
            return;
        }
        AnvilMenu menu = (AnvilMenu) (Object) this;
        ItemStack first = menu.getSlot(0).getItem();
        ItemStack second = menu.getSlot(1).getItem();
        // A non-null quote overrides vanilla completely and consumes one item from the second
        // slot.
        UtilityRepair.Quote alternative = UtilityRepair.quote(first, second, this.itemName);
        if (alternative != null) {
            menu.getSlot(2).set(alternative.result());
            this.repairItemCountCost = 1;
            this.cost.set(alternative.cost());
            // Pushes the new slot contents and cost to the client, because they changed after
            // vanilla's own sync inside createResult.
            menu.broadcastChanges();
            return;
        }
        if (!AnvilRepairQuote.isPureRepair(first, second)) {
            return;
        }
        // Whether the component exists is kept apart from its value, so an item that never had
        // REPAIR_COST gets it removed again, not set to 0.
        boolean firstHadPriorWork = first.has(DataComponents.REPAIR_COST);
        boolean secondHadPriorWork = second.has(DataComponents.REPAIR_COST);
        int firstPriorWork = first.getOrDefault(DataComponents.REPAIR_COST, 0);
        int secondPriorWork = second.getOrDefault(DataComponents.REPAIR_COST, 0);
        // With both inputs at REPAIR_COST 0, the second createResult prices the repair without the
        // accumulated prior-work penalty. The finally block puts the inputs back even if
        // createResult throws.
        try {
            braritecRpg$recalculatingRepair = true;
            first.set(DataComponents.REPAIR_COST, 0);
            second.set(DataComponents.REPAIR_COST, 0);
            menu.createResult();
        } finally {
            braritecRpg$restorePriorWork(first, firstHadPriorWork, firstPriorWork);
            braritecRpg$restorePriorWork(second, secondHadPriorWork, secondPriorWork);
            braritecRpg$recalculatingRepair = false;
        }
        ItemStack result = menu.getSlot(2).getItem();
        // The quote is built from the restored inputs and the zero-penalty result. A null quote
        // leaves the recomputed vanilla output and cost in place.
        AnvilRepairQuote.Quote quote = AnvilRepairQuote.create(first, second, result);
        if (quote == null) {
            return;
        }
        // The result carries the first input's original work value. For example, a sword at
        // REPAIR_COST 3 comes out still at 3 instead of being raised.
        braritecRpg$restorePriorWork(result, firstHadPriorWork, firstPriorWork);
        this.cost.set(quote.cost().total());
        menu.broadcastChanges();
    }

    @Inject(method = "onTake", at = @At("TAIL"))
    private void braritecRpg$recordSmithingMastery(Player player, ItemStack carried, CallbackInfo callback) {
        if (player instanceof ServerPlayer serverPlayer) {
        }
    }

    @Unique
    private static void braritecRpg$restorePriorWork(ItemStack stack, boolean wasPresent, int value) {
        if (wasPresent) {
            stack.set(DataComponents.REPAIR_COST, value);
        } else {
            stack.remove(DataComponents.REPAIR_COST);
        }
    }
}
