/*
 * Cancels PlayerDataStorage.save at its start for a server player that EconomyJournal or
 * DungeonRewardJournal reports as locked. This code skips that save and does not reschedule it.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.industry.dungeon.DungeonRewardJournal;
import dev.braritec.rpg.settlement.exchange.EconomyJournal;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.storage.PlayerDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Skips the player save while the economy or dungeon reward journal holds
 * a lock on that player. */
@Mixin(PlayerDataStorage.class)
abstract class EconomyPlayerSaveMixin {
	@Inject(method = "save", at = @At("HEAD"), cancellable = true)
	private void forest$fence(Player player, CallbackInfo callback) {
		// A Player that is not a ServerPlayer is always saved normally, because the journals are
		// only consulted for server players.
		if (player instanceof ServerPlayer serverPlayer
				&& (EconomyJournal.locked(serverPlayer) || DungeonRewardJournal.locked(serverPlayer)))
			callback.cancel();
	}
}
