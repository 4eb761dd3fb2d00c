/*
 * Lengthens the fuse of TNT primed while a qualifying player's action is in progress. Callers wrap
 * the ignition in enter() and restore(), which bracket a per-thread slot naming the player whose
 * runes and skill qualify. added() runs for each primed TNT entity, and extends it only when that
 * player owns it.
 */
package dev.braritec.rpg.industry.mastery;

import dev.braritec.rpg.profession.Profession;
import dev.braritec.rpg.profession.ProfessionWork;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.item.ItemStack;

/** Extends the fuse of TNT primed by a player who chose the measured fuse rune. */
public final class MeasuredFuse {
    /**
     * Per-thread slot, so concurrent ignitions on different threads cannot see each other's
     * player.
     */
    private static final ThreadLocal<ServerPlayer> CURRENT = new ThreadLocal<>();

    /**
     * Requires sneaking, ready work runes, pyrotechnics level 30 or more and the measured fuse
     * rune on the igniter item.
     */
    public static boolean chosen(ServerPlayer player, ItemStack igniter) {
        return player.isShiftKeyDown() && WorkRunes.ready(player)
                && ProfessionWork.level(player, Profession.PYROTECHNICS) >= 30
                && CombatRunes.has(igniter, CombatRunes.Kind.MEASURED_FUSE);
    }

    /**
     * Always overwrites the slot, storing null when the player does not qualify, so a nested
     * ignition that is not chosen hides an outer one until restore. The caller must pass the
     * returned value back to restore().
     */
    public static ServerPlayer enter(ServerPlayer player, ItemStack igniter) {
        ServerPlayer before = CURRENT.get();
        CURRENT.set(chosen(player, igniter) ? player : null);
        return before;
    }

    public static void restore(ServerPlayer before) {
        // A null previous value removes the entry rather than storing null, so the thread keeps no
        // stale reference.
        if (before == null) CURRENT.remove();
        else CURRENT.set(before);
    }

    public static void added(PrimedTnt tnt) {
        ServerPlayer player = CURRENT.get();
        // Identity check against the owner: TNT primed by someone else during the same call is
        // left unchanged.
        if (player == null || tnt.getOwner() != player) return;
        // Capped at 1200 ticks, e.g. fuse 80 plus 100 extra ticks gives 180, while 1150 plus 100
        // gives 1200.
        tnt.setFuse(Math.min(1_200, tnt.getFuse() + RunicArtRules.get().extendedFuseTicks()));
        player.sendOverlayMessage(Component.translatable("mastery.braritec_rpg.fuse_extended"));
    }

    private MeasuredFuse() {
    }
}
