/*
 * Pairs a binder and a getter for the widget's owning tab, and adds the widget's completion flag
 * and its child widgets as a list.
 */
package dev.braritec.rpg.client.advancement;

import java.util.List;

import net.minecraft.client.gui.screens.advancements.AdvancementTab;
import net.minecraft.client.gui.screens.advancements.AdvancementWidget;

/** Owner tab, children and completion state of an advancement widget. */
public interface ProgressiveAdvancementWidget {
    AdvancementTab braritecRpg$owner();
    void braritecRpg$bindOwner(AdvancementTab owner);
    boolean braritecRpg$isCompleted();
    List<AdvancementWidget> braritecRpg$children();
}
