/*
 * Single accessor that gives the advancement screen's selected tab.
 */
package dev.braritec.rpg.client.advancement;

import net.minecraft.client.gui.screens.advancements.AdvancementTab;

/** Exposes the currently selected advancement tab. */
public interface ProgressiveAdvancementsScreen {
    AdvancementTab braritecRpg$selectedAdvancementTab();
}
