/*
 * Temporarily switches a player to invulnerable spectator mode and keeps the earlier game mode,
 * previous mode, invulnerability flag and packed abilities in one shared concurrent map keyed by
 * player. begin records that snapshot, restore puts it back and forgets it, and writeOriginalState
 * writes the remembered values into a save output in place of the staged ones. clear drops every
 * entry at once.
 */
package dev.braritec.rpg.official;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.ValueOutput;

/** Puts a player into invulnerable spectator mode and remembers the state to restore afterwards. */
public final class OfficialAdmissionStaging {
    private record Original(GameType mode, GameType previousMode, boolean invulnerable,
            Abilities.Packed abilities) {}

    /**
     * An entry exists for a player only between begin and restore, or until clear runs; the map is
     * shared by every caller.
     */
    private static final Map<ServerPlayer, Original> ORIGINAL = new ConcurrentHashMap<>();

    private OfficialAdmissionStaging() {}

    public static void begin(ServerPlayer player) {
        // putIfAbsent keeps the first snapshot, so a second begin call does not record spectator
        // mode as the original state.
        ORIGINAL.putIfAbsent(player, new Original(player.gameMode.getGameModeForPlayer(),
                player.gameMode.getPreviousGameModeForPlayer(),
                player.isPermanentlyInvulnerable(), player.getAbilities().pack()));
        player.setGameMode(GameType.SPECTATOR);
        player.setPermanentlyInvulnerable(true);
    }

    public static void restore(ServerPlayer player) {
        // remove returns null when begin never ran or restore already ran, so a repeated restore
        // does nothing.
        Original original = ORIGINAL.remove(player);
        if (original == null) {
            return;
        }
        player.setGameMode(original.mode());
        player.setPermanentlyInvulnerable(original.invulnerable());
        player.getAbilities().apply(original.abilities());
        // Sends the reapplied abilities to the player's client.
        player.onUpdateAbilities();
    }

    public static void writeOriginalState(ServerPlayer player, ValueOutput output) {
        Original original = ORIGINAL.get(player);
        if (original == null) { return; }
        output.putInt("playerGameType", original.mode().getId());
        // A null previous mode is written by discarding the key, not by storing a placeholder id.
        if (original.previousMode() != null) {
            output.putInt("previousPlayerGameType", original.previousMode().getId());
        } else {
            output.discard("previousPlayerGameType");
        }
        output.putBoolean("Invulnerable", original.invulnerable());
        output.store("abilities", Abilities.Packed.CODEC, original.abilities());
    }

    public static void clear() { ORIGINAL.clear(); }
}
