/*
 * Checks the attribute effects: primary attributes become vanilla modifiers on the player (and
 * zero removes them), Intelligence adds experience with a carried fraction, and the rule inputs
 * are bounded.
 */
package dev.braritec.rpg.attributes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;
import java.util.List;
import java.util.SplittableRandom;
import org.junit.jupiter.api.Test;

class PlayerAttributeEffectsTest {
    /**
     * Builds a copy of base with only the given attribute raised, by that many increments from
     * empty, and with the same count also set as the fourth value.
     */
    private static PlayerProgressionData with(PlayerProgressionData base, PrimaryAttribute attribute, int points) {
        PrimaryAttributes attributes = PrimaryAttributes.empty();
        for (int i = 0; i < points; i++) attributes = attributes.increment(attribute);
        return new PlayerProgressionData(base.schemaVersion(), base.rpgRank(), base.availableAttributePoints(),
                points, attributes, base.highestVanillaLevel(), base.freeBalanceRespec());
    }

    @Test
    void vitalityRaisesMaxHealthAndZeroRemovesTheModifier() {
        var player = TestServer.host().player();
        var real = PlayerProgressionAttachments.getOrCreate(player);
        try {
            // Ten points of Vitality give 35 max health, 20 plus 15, which is 1.5 a point.
            PlayerAttributeEffects.apply(player, with(real, PrimaryAttribute.VITALITY, 10));
            assertEquals(35.0F, player.getMaxHealth(), 1e-4);
            // Zero points take the modifier away, and max health is back at 20.
            PlayerAttributeEffects.apply(player, with(real, PrimaryAttribute.VITALITY, 0));
            assertEquals(20.0F, player.getMaxHealth(), 1e-4);
        } finally {
            PlayerAttributeEffects.apply(player, real);
        }
    }

    @Test
    void intelligenceAddsExperienceAndCarriesTheFraction() {
        var player = TestServer.host().player();
        var real = PlayerProgressionAttachments.getOrCreate(player);
        // The checkpoint returns a Runnable that restores the reward state; it runs in finally,
        // after the progression data.
        Runnable restore = IntelligenceExperienceService.rewardCheckpoint(player);
        try {
            PlayerProgressionAttachments.update(player, ignored -> with(real, PrimaryAttribute.INTELLIGENCE, 5));
            // With five points the numbers fit a 5 percent bonus whose remainder is carried: 30
            // gives 1.5, so 31 with 0.5 kept; 9 adds 0.45, reaching 0.95 and no extra; 1 adds
            // 0.05, reaching 1.0, so 2.
            assertEquals(31, IntelligenceExperienceService.apply(player, 30));
            assertEquals(9, IntelligenceExperienceService.apply(player, 9));
            assertEquals(2, IntelligenceExperienceService.apply(player, 1));
        } finally {
            PlayerProgressionAttachments.update(player, ignored -> real);
            restore.run();
        }
    }

    @Test
    void ruleInputsAreBoundedAndCapsApply() {
        // 21 points and a third value of 100 are both out of range. A negative amount comes back
        // unchanged, with the third value kept at 40.
        assertThrows(IllegalArgumentException.class, () -> IntelligenceExperienceRules.apply(10, 21, 0));
        assertThrows(IllegalArgumentException.class, () -> IntelligenceExperienceRules.apply(10, 5, 100));
        assertEquals(new IntelligenceExperienceRules.Result(-3, 40), IntelligenceExperienceRules.apply(-3, 5, 40));
        PrimaryAttributes vital = PrimaryAttributes.empty();
        // Thirty Vitality points give an 80 percent thirst drain and a 45 max health bonus, again
        // 1.5 a point.
        for (int i = 0; i < 30; i++) vital = vital.increment(PrimaryAttribute.VITALITY);
        assertEquals(80, RpgAttributeRules.thirstDrainPercent(vital));
        assertEquals(45.0, RpgAttributeRules.derive(vital).maxHealthBonus(), 1e-9);
        // Spreading 7 points over two attributes with a seeded random keeps the total at 7.
        assertEquals(7, PrimaryAttributeRoller.distribute(new SplittableRandom(1), 7, List.of(PrimaryAttribute.LUCK, PrimaryAttribute.AGILITY)).totalPoints());
    }
}
