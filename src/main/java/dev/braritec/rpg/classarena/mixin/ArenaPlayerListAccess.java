/*
 * Invoker that lets other code call PlayerList's save method for a single ServerPlayer.
 */
package dev.braritec.rpg.classarena.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the player-list save method. */
@Mixin(PlayerList.class)
public interface ArenaPlayerListAccess {
    @Invoker("save") void forestArenaSave(ServerPlayer player);
}
