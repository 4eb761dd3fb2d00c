/*
 * Supplies the help reader with one chapter per unlocked topic, named by the topic's lowercased
 * enum name and flagged when the player has mastered it.
 */
package dev.braritec.rpg.client.help;

import dev.braritec.rpg.help.HelpChapterState;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.screens.Screen;

public final class RpgHelpScreen extends HelpReaderScreen {
    public RpgHelpScreen(Screen parent) {
        super(parent);
    }

    @Override
    protected List<Chapter> chapters() {
        // The list is rebuilt on every call and keeps the order that unlockedTopics returns.
        return ProgressiveHelpView.unlockedTopics(minecraft == null ? null : minecraft.player).stream()
                .map(topic -> new Chapter(
                        topic.name().toLowerCase(Locale.ROOT),
                        ProgressiveHelpView.state(minecraft == null ? null : minecraft.player, topic)
                                == HelpChapterState.MASTERED
                ))
                .toList();
    }
}
