/*
 * Reuses the vanilla anvil menu as a tanning station. After vanilla computes a result,
 * createResult replaces it with the quote from TanningService when the player may use the block.
 * Before taking the result, mayPickup recomputes that quote and refuses pickup unless the access
 * checks pass and the shown result and level cost still match. The shadowed cost,
 * repairItemCountCost and itemName fields are the vanilla anvil's own state, which both hooks read
 * or overwrite.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.tanning.TanningCatalog;
import dev.braritec.rpg.industry.tanning.TanningService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.DataSlot;
import net.minecraft.world.inventory.ItemCombinerMenu;
import net.minecraft.world.inventory.ItemCombinerMenuSlotDefinition;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AnvilMenu.class)
abstract class TanningAnvilMixin extends ItemCombinerMenu {
    /**
     * Level cost shown to the client and charged on pickup. createResult sets it from the quote,
     * and mayPickup compares against it.
     */
    @Shadow @Final private DataSlot cost;
    @Shadow private int repairItemCountCost;
    @Shadow private String itemName;

    protected TanningAnvilMixin(MenuType<?> menuType, int id, Inventory inventory, ContainerLevelAccess containerAccess, ItemCombinerMenuSlotDefinition slotDefinition) {
        super(menuType, id, inventory, containerAccess, slotDefinition);
    }

    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true)
    private void forest$tanningPickup(Player actor, boolean result, CallbackInfoReturnable<Boolean> cir) {
        // Slot 1 is the material slot. Slot 0 holds the item being worked.
        var material = inputSlots.getItem(1);
        // Only tanning cases are checked here. The material must be a Hide, or it must be flint
        // and TanningService.finish must give a non-empty result for slot 0. For any other
        // material, vanilla's answer stands.
        if (!(actor instanceof ServerPlayer serverPlayer)
                || (!(material.getItem() instanceof TanningCatalog.Hide)
                && (!material.is(Items.FLINT) || TanningService.finish(inputSlots.getItem(0)).isEmpty()))) return;
        // The quote is recomputed at pickup rather than trusted from createResult. Inputs or the
        // name may have changed since the result was shown.
        var quote = TanningService.quote(serverPlayer, inputSlots.getItem(0), material, itemName);
        // evaluate falls back to false when the menu has no level position, so pickup is refused
        // in that case. A range margin of 0.0 requires the player to be within normal interaction
        // range of the block.
        var allowed = access.evaluate((level, pos) -> serverPlayer.isWithinBlockInteractionRange(pos, 0.0)
                && LivingTools.access(serverPlayer, pos, false)
                && FortificationHooks.get().use(serverPlayer, pos), false);
        // Pickup is never forced to true. When every check passes, vanilla's own result and its
        // level check still decide.
        if (!result || !allowed || quote == null || quote.levels() != cost.get()
                || !ItemStack.matches(quote.result(), resultSlots.getItem(0))) cir.setReturnValue(false);
    }

    @Inject(method = "createResult", at = @At("RETURN"))
    private void forest$tanning(CallbackInfo ci) {
        // createResult also runs for non-server players. Those keep vanilla's result untouched.
        var serverPlayer = player instanceof ServerPlayer server ? server : null;
        // Unlike mayPickup, this check has no range test. The range is enforced only when the
        // result is taken.
        if (serverPlayer == null || !access.evaluate((level, pos) -> LivingTools.access(serverPlayer, pos, false)
                && FortificationHooks.get().use(serverPlayer, pos), false)) return;
        var quote = TanningService.quote(serverPlayer, inputSlots.getItem(0), inputSlots.getItem(1), itemName);
        if (quote == null) return;
        // Runs at RETURN, so the quote overwrites whatever vanilla placed in the result slot and
        // set as the cost.
        resultSlots.setItem(0, quote.result());
        // In the vanilla anvil, a positive repairItemCountCost makes taking the result shrink the
        // material slot by that many. Each tanning therefore uses one material item.
        repairItemCountCost = 1;
        cost.set(quote.levels());
        // Pushes the new result and cost to the client right away, so the shown preview matches
        // what mayPickup will check.
        broadcastChanges();
    }
}
