/*
 * Reads a player's progressive-help data and turns it into what the help reader needs: the visible
 * topics, each topic's state, translation keys for state labels and locked-topic clues, and page
 * bounds. Every player lookup goes through ProgressiveHelpAttachments.get. None of the methods
 * keep state of their own.
 */
package dev.braritec.rpg.client.help;

import dev.braritec.rpg.help.HelpChapterState;
import dev.braritec.rpg.help.HelpTopic;
import dev.braritec.rpg.help.ProgressiveHelpAttachments;
import dev.braritec.rpg.help.ProgressiveHelpData;
import dev.braritec.rpg.help.ProgressiveHelpRules;

import java.util.List;
import java.util.Locale;

import net.minecraft.world.entity.player.Player;

public final class ProgressiveHelpView {
    private ProgressiveHelpView() {
    }

    public static List<HelpTopic> unlockedTopics(Player player) {
        ProgressiveHelpData data = ProgressiveHelpAttachments.get(player);
        // Visibility is decided by ProgressiveHelpRules from the stored progress, not from the
        // per-topic states that state() reads.
        return ProgressiveHelpRules.visibleTopics(data.progress());
    }

    public static HelpChapterState state(Player player, HelpTopic topic) {
        return ProgressiveHelpAttachments.get(player).state(topic);
    }

    public static String stateTranslationKey(HelpChapterState state, boolean compact) {
        String suffix = compact ? ".short" : "";
        // Locale.ROOT keeps the lowercasing independent of the user's locale. For example,
        // MASTERED with compact true gives "help.braritec_rpg.state.mastered.short".
        return "help.braritec_rpg.state." + state.name().toLowerCase(Locale.ROOT) + suffix;
    }

    public static HelpTopic nextLockedTopic(Player player) {
        ProgressiveHelpData data = ProgressiveHelpAttachments.get(player);
        // Scans in enum declaration order, so the first LOCKED constant wins. Null means nothing
        // is locked, and lockedHintKey maps null to the complete clue.
        for (HelpTopic topic : HelpTopic.values()) {
            if (data.state(topic) == HelpChapterState.LOCKED) {
                return topic;
            }
        }
        return null;
    }

    public static int pageCount(int unlockedCount) {
        // Zero unlocked topics still yields one page.
        return Math.max(1, unlockedCount);
    }

    public static int clampPage(int page, int unlockedCount) {
        // With 3 unlocked topics, page 7 becomes 2 and page -1 becomes 0. With none unlocked,
        // every page becomes 0.
        return Math.max(0, Math.min(pageCount(unlockedCount) - 1, page));
    }

    public static String lockedHintKey(HelpTopic topic) {
        if (topic == null) {
            return "help.braritec_rpg.locked.clue.complete";
        }
        // The switch has no default, so each new HelpTopic constant needs a case here or this
        // stops compiling.
        return switch (topic) {
            case SURVIVAL, ATTRIBUTES, NUTRITION, CLIMATE, PROFESSIONS -> "help.braritec_rpg.locked.clue.explore";
            case AGRICULTURE, TEAMS, NAVIGATION, CLAIMS, AUTOMATION, CODE_LOCK, ARCHIVE, COMMISSIONS, ENCHANTING, ALCHEMY -> "help.braritec_rpg.locked.clue.interact";
            case MMR, SIEGE, ENCOUNTERS, STEALTH -> "help.braritec_rpg.locked.clue.combat";
            case COMPANIONS -> "help.braritec_rpg.locked.clue.creatures";
            case DEATH_REMAINS -> "help.braritec_rpg.locked.clue.adventure";
            case NETHER, ENDGAME, OCEAN -> "help.braritec_rpg.locked.clue.progress";
        };
    }
}
