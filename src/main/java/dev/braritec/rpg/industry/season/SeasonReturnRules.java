/*
 * Decides what a player brings back when leaving a season; each outcome copies its explanation and
 * export flag from MechanicalRules.Return.
 */
package dev.braritec.rpg.industry.season;

import dev.braritec.rpg.permissions.MechanicalRules;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class SeasonReturnRules {
    public enum Outcome {
        PAUSE(MechanicalRules.Return.PAUSE),
        DEATH(MechanicalRules.Return.DEATH),
        VICTORY(MechanicalRules.Return.VICTORY);
        public final String explanation;
        public final boolean exports;
        Outcome(MechanicalRules.Return rule) { explanation = rule.explanation; exports = rule.exports; }
    }

    public static List<ItemStack> cargo(List<ItemStack> items, Outcome outcome) {
        // Exporting outcomes get an unmodifiable list of copies of the non-empty stacks; other
        // outcomes get an empty list.
        return outcome.exports ? items.stream().filter(stack -> !stack.isEmpty()).map(ItemStack::copy).toList() : List.of();
    }

    private SeasonReturnRules() {}
}
