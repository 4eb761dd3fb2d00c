/*
 * Ties a chapter to its discovery and mastery milestone requirements and to topics that must
 * already be discovered. canDiscover needs both the milestones and every prerequisite topic;
 * canMaster needs the chapter to be at least discovered plus the mastery milestones.
 */
package dev.braritec.rpg.help;

import java.util.Objects;

public record HelpUnlockRule(
        HelpTopic topic,
        HelpRequirement discovery,
        HelpRequirement mastery,
        long prerequisiteTopicsMask) {
    public HelpUnlockRule {
        Objects.requireNonNull(topic, "topic");
        Objects.requireNonNull(discovery, "discovery");
        Objects.requireNonNull(mastery, "mastery");
        // A topic listed as its own prerequisite could never be discovered, because canDiscover
        // would need its own discovered bit first.
        if (prerequisiteTopicsMask < 0L || (prerequisiteTopicsMask & topic.mask()) != 0L) {
            throw new IllegalArgumentException("Invalid help chapter prerequisite mask");
        }
    }

    public boolean canDiscover(HelpProgress progress) {
        Objects.requireNonNull(progress, "progress");
        return discovery.satisfiedBy(progress.milestoneMask())
                && (progress.discoveredMask() & prerequisiteTopicsMask)
                == prerequisiteTopicsMask;
    }

    public boolean canMaster(HelpProgress progress) {
        Objects.requireNonNull(progress, "progress");
        return progress.state(topic) != HelpChapterState.LOCKED
                && mastery.satisfiedBy(progress.milestoneMask());
    }
}
