/*
 * Immutable help state as three bit masks: discovered topics, mastered topics and recorded
 * milestones. Every update returns this when no bit changes and a new record otherwise. Callers
 * such as ProgressiveHelpAttachments.update can therefore detect a change by identity.
 */
package dev.braritec.rpg.help;

import java.util.Objects;

public record HelpProgress(long discoveredMask, long masteredMask, long milestoneMask) {
    /**
     * A fresh player starts with only the survival chapter discovered.
     */
    private static final HelpProgress INITIAL =
            new HelpProgress(HelpTopic.SURVIVAL.mask(), 0L, 0L);

    public HelpProgress {
        if (discoveredMask < 0L || masteredMask < 0L || milestoneMask < 0L) {
            throw new IllegalArgumentException("Progressive help masks cannot be negative");
        }
        // Mastered bits without a discovered bit are dropped: discovered 0b01 with mastered 0b11
        // leaves mastered 0b01.
        masteredMask &= discoveredMask;
    }

    public static HelpProgress initial() {
        return INITIAL;
    }

    public HelpChapterState state(HelpTopic topic) {
        Objects.requireNonNull(topic, "topic");
        // Mastered is checked first because a mastered topic is always discovered too.
        if ((masteredMask & topic.mask()) != 0L) return HelpChapterState.MASTERED;
        if ((discoveredMask & topic.mask()) != 0L) return HelpChapterState.DISCOVERED;
        return HelpChapterState.LOCKED;
    }

    public boolean hasMilestone(HelpMilestone milestone) {
        Objects.requireNonNull(milestone, "milestone");
        return (milestoneMask & milestone.mask()) != 0L;
    }

    public HelpProgress record(HelpMilestone milestone) {
        Objects.requireNonNull(milestone, "milestone");
        long next = milestoneMask | milestone.mask();
        return next == milestoneMask ? this : new HelpProgress(discoveredMask, masteredMask, next);
    }

    public HelpProgress discover(HelpTopic topic) {
        Objects.requireNonNull(topic, "topic");
        long next = discoveredMask | topic.mask();
        return next == discoveredMask ? this : new HelpProgress(next, masteredMask, milestoneMask);
    }

    public HelpProgress master(HelpTopic topic) {
        Objects.requireNonNull(topic, "topic");
        // Sets the discovered bit as well; otherwise the constructor would strip the new mastered
        // bit.
        long nextDiscovered = discoveredMask | topic.mask();
        long nextMastered = masteredMask | topic.mask();
        if (nextDiscovered == discoveredMask && nextMastered == masteredMask) return this;
        return new HelpProgress(nextDiscovered, nextMastered, milestoneMask);
    }
}
