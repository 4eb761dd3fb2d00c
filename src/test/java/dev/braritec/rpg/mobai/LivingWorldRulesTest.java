/*
 * Checks the living-world rules the mob goals rest on: attack wind-ups per species, one-way
 * predator/prey pairs, creeper fleeing, and which pillagers become shield squires and for how long
 * a disabled squire stays down.
 */
package dev.braritec.rpg.mobai;

import dev.braritec.rpg.mobai.life.LivingWorldRules;
import dev.braritec.rpg.mobai.life.SquireRules;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Pins the species tables and timing rules that the living-world mob goals consult, using plain
 * entity ids and numbers with no server. It covers attack wind-ups, predator and prey pairs,
 * fleeing from creepers, reacting to noise, and which pillagers become shield squires.
 */
class LivingWorldRulesTest {
    @Test
    void windupsPreyAndFleeingFollowSpecies() {
        assertEquals(6, LivingWorldRules.windupTicks("minecraft:husk"));
        assertEquals(8, LivingWorldRules.windupTicks("minecraft:vindicator"));
        // A skeleton gets 0 ticks of wind-up, unlike the husk's 6 and the vindicator's 8.
        assertEquals(0, LivingWorldRules.windupTicks("minecraft:skeleton"));
        assertTrue(LivingWorldRules.naturalPrey("minecraft:wolf", "minecraft:fox"));
        // Prey pairs are one-way: a wolf hunts a fox, but a fox does not hunt a wolf.
        assertFalse(LivingWorldRules.naturalPrey("minecraft:fox", "minecraft:wolf"));
        assertTrue(LivingWorldRules.fleesCreeper("minecraft:cow"));
        assertFalse(LivingWorldRules.fleesCreeper("minecraft:zombie"));
        assertTrue(LivingWorldRules.investigatesNoise("minecraft:drowned"));
    }

    @Test
    void squiresAreChosenFromNaturalFootPillagersAndStayDownAtMostFiveSeconds() {
        // A PATROL spawn with 0 and both flags false is selected, and changing any one of those
        // inputs refuses the pillager.
        assertTrue(SquireRules.selected("PATROL", 0, false, false));
        assertFalse(SquireRules.selected("SPAWNER", 0, false, false));
        assertFalse(SquireRules.selected("NATURAL", 1, false, false));
        assertFalse(SquireRules.selected("NATURAL", 0, true, false));
        assertFalse(SquireRules.selected("NATURAL", 0, false, true));
        // The down time is the first argument minus the second, so 150 and 100 leave 50 ticks.
        assertEquals(50, SquireRules.remaining(150, 100));
        // The wait is capped at 100 ticks, five seconds at the game's 20 ticks per second, so 500
        // against 100 gives 100 rather than 400.
        assertEquals(100, SquireRules.remaining(500, 100));
        // An end already passed gives 0 rather than a negative wait.
        assertEquals(0, SquireRules.remaining(90, 100));
        assertTrue(SquireRules.frontal(0.6));
        // A NaN angle never counts as frontal.
        assertFalse(SquireRules.frontal(Double.NaN));
    }
}
