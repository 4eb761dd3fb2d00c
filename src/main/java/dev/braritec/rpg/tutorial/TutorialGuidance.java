/*
 * Builds the chat texts that present a tutorial lesson. Lessons whose id starts with farm_ take
 * their wording from the farm course named by the lesson's target; all other lessons use
 * translation keys under academy.braritec_rpg.
 */
package dev.braritec.rpg.tutorial;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public final class TutorialGuidance {
    public static Component title(TutorialCatalog.Lesson lesson) {
        return lesson.id().startsWith("farm_") ? FarmText.title(FarmCatalog.get(lesson.target())) : text(lesson.id(), "title");
    }

    public static Component goal(TutorialCatalog.Lesson lesson) {
        if (lesson.id().startsWith("farm_")) {
            FarmCatalog.Course course = FarmCatalog.get(lesson.target());
            return FarmText.objective(course);
        }
        return text(lesson.id(), "goal");
    }

    public static Component tip(TutorialCatalog.Lesson lesson) {
        if (lesson.id().startsWith("farm_")) {
            FarmCatalog.Course course = FarmCatalog.get(lesson.target());
            // A target that names no course falls back to the generic index tip; otherwise the
            // course's first step is shown.
            return course == null ? FarmText.text("index.tip") : FarmText.steps(course).getFirst();
        }
        return text(lesson.id(), "tip");
    }

    /** Sends the lesson's title, goal and tip to the player as one chat message. */
    public static void explain(ServerPlayer player, TutorialCatalog.Lesson lesson) {
        player.sendSystemMessage(Component.empty().append(title(lesson)).append("\n").append(goal(lesson))
                .append("\n").append(tip(lesson)));
    }

    /**
     * For id bottles and suffix goal, the key is academy.braritec_rpg.bottles.goal.
     */
    private static Component text(String id, String suffix) {
        return Component.translatable("academy.braritec_rpg." + id + "." + suffix);
    }

    private TutorialGuidance() {}
}
