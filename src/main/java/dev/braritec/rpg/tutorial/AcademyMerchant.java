/*
 * A merchant the academy can also ask to play a sound.
 */
package dev.braritec.rpg.tutorial;

import net.minecraft.world.item.trading.Merchant;

public interface AcademyMerchant extends Merchant {
    void playSound();
}
