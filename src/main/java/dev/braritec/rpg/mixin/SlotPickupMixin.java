/*
 * Adds three rules to Slot. A locked slot in a player's own inventory refuses pickup and placement
 * unless InventoryLockInteractionPolicy allows manual change of it. A merchant result slot refuses
 * pickup when VillagerCommerceService.mayTake rejects the active offer. Taking from the brewing
 * stand's bottle slots records a brewed potion.
 */
package dev.braritec.rpg.mixin;

import dev.braritec.rpg.economy.VillagerCommerceService;
import dev.braritec.rpg.inventory.InventoryLockAttachments;
import dev.braritec.rpg.inventory.InventoryLockData;
import dev.braritec.rpg.inventory.InventoryLockInteractionPolicy;
import dev.braritec.rpg.profession.ProfessionMasteryService;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Slot.class)
abstract class SlotPickupMixin {
    @Shadow @Final public Container container;
    @Shadow public int index;

    @Inject(method = "mayPickup", at = @At("HEAD"), cancellable = true)
    private void braritec$gateGlobalVillagerStock(Player player, CallbackInfoReturnable<Boolean> cir) {
        // The lock check comes first, so a locked inventory slot is refused before any merchant
        // logic is reached.
        if (braritecRpg$isLockedPlayerSlot(player)
                && !InventoryLockInteractionPolicy.allowsManualSlotMutation(container, index)) {
            cir.setReturnValue(false);
            return;
        }
        // Only merchant result slots, reached through MerchantResultSlotAccessor, go on to the
        // stock check; other slots keep vanilla pickup rules.
        if (!((Object) this instanceof MerchantResultSlotAccessor result)) {
            return;
        }
        // Players that are not ServerPlayer skip the stock check; for a server player, the
        // merchant, the active offer and the server decide.
        if (result.braritec$getMerchantPlayer() instanceof ServerPlayer serverPlayer
                && !VillagerCommerceService.mayTake(
                        result.braritec$getMerchant(),
                        result.braritec$getMerchantSlots().getActiveOffer(),
                        serverPlayer.level().getServer())) {
            cir.setReturnValue(false);
        }
    }

    @Inject(method = "mayPlace", at = @At("HEAD"), cancellable = true)
    private void braritecRpg$keepLockedSlotUnchanged(
            ItemStack stack,
            CallbackInfoReturnable<Boolean> callback
    ) {
        // mayPlace receives no acting player, so unlike pickup this applies the lock of the
        // inventory's owner without comparing players. Players in instant-build mode are exempt.
        if (container instanceof Inventory inventory
                && !inventory.player.getAbilities().instabuild
                && InventoryLockData.validSlot(index)
                && InventoryLockAttachments.get(inventory.player).isLocked(index)
                && !InventoryLockInteractionPolicy.allowsManualSlotMutation(container, index)) {
            callback.setReturnValue(false);
        }
    }

    @Inject(method = "onTake", at = @At("TAIL"))
    private void braritecRpg$recordBrewedPotion(
            Player player,
            ItemStack carried,
            CallbackInfo callback
    ) {
        // Indices 0 to 2 are the bottle slots, so taking the ingredient or the fuel records
        // nothing.
        if (container instanceof BrewingStandBlockEntity
                && index >= 0
                && index <= 2
                && player instanceof ServerPlayer serverPlayer) {
            ProfessionMasteryService.recordBrewedPotion(serverPlayer, carried);
        }
    }

    /**
     * True only when the slot is in the acting player's own inventory, the player is not in
     * instant-build mode, and the index is a valid lock slot that the player's lock data marks as
     * locked. validSlot is checked before isLocked.
     */
    private boolean braritecRpg$isLockedPlayerSlot(Player player) {
        return container instanceof Inventory inventory
                && inventory.player == player
                && !player.getAbilities().instabuild
                && InventoryLockData.validSlot(index)
                && InventoryLockAttachments.get(player).isLocked(index);
    }
}
