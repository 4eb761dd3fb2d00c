/*
 * A single head injection covers twelve server packet handlers: inventory clicks, creative slots,
 * item use, interaction, recipes, movement and player commands. Each packet is dropped unprocessed
 * while any of three locks applies.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.industry.dungeon.DungeonRewardJournal;
import dev.braritec.rpg.settlement.colony.ColonyCommit;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Refuses the listed gameplay packets while the player's open menu holds a
 * colony-locked block entity or an economy or dungeon reward journal locks the player. */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class EconomyPacketMixin {
	@Inject(method = { "handleContainerClick", "handleSetCreativeModeSlot", "handlePlayerAction",
			"handleUseItem", "handleUseItemOn", "handleInteract", "handlePlaceRecipe",
			"handleContainerButtonClick", "handleSetCarriedItem", "handleMovePlayer",
			"handleMoveVehicle", "handlePlayerCommand" }, at = @At("HEAD"), cancellable = true)
	private void forest$fence(CallbackInfo callback) {
		ServerPlayer player = ((ServerGamePacketListenerImpl) (Object) this).getPlayer();
		// Every slot of the open menu is scanned. One container backed by a block entity at a
		// position ColonyCommit.blocks refuses is enough to lock the player. A menu with no
		// block-entity containers never triggers this check.
		boolean colony = player.containerMenu.slots.stream().anyMatch(slot -> slot.container instanceof BlockEntity blockEntity
				&& ColonyCommit.blocks(player.level(), blockEntity.getBlockPos()));
		if (colony || EconomyJournal.locked(player) || DungeonRewardJournal.locked(player))
			callback.cancel();
	}
}
