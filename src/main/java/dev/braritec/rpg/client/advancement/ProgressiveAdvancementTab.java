/*
 * Lets an advancement tab recompute progressive visibility, then answer visibility per widget and
 * give visible and total widget counts.
 */
package dev.braritec.rpg.client.advancement;

import net.minecraft.client.gui.screens.advancements.AdvancementWidget;

public interface ProgressiveAdvancementTab {
    void braritecRpg$refreshProgressiveVisibility();
    boolean braritecRpg$isWidgetVisible(AdvancementWidget widget);
    int braritecRpg$visibleWidgetCount();
    int braritecRpg$totalWidgetCount();
}
