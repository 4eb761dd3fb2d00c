/*
 * Exposes a menu's salvage mode; the screen casts grindstone menus to this type and sends BUTTON
 * to toggle it.
 */
package dev.braritec.rpg.settlement.workshop;

import net.minecraft.world.entity.player.Player;

/** Menu-local access to the deliberate salvage mode. */
public interface RecoveryAccess {
    /** Menu button id that toggles salvage mode. */
    int BUTTON = 51;

    boolean forest$recovering();

    boolean forest$mayRecover(Player player);

    void forest$consumeRecovery();
}
