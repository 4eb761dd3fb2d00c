/*
 * Checks potion grades: raising a grade lifts every effect one amplifier per step, stretches
 * non-instant durations, keeps the name and stops at grade 50; the anvil quote needs enough
 * glowstone, a single potion and an anvil in reach.
 */
package dev.braritec.rpg.enchanting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class PreparationGradesTest {
    /**
     * Every potion from this helper is named "h7", so the test can check that raising a grade
     * keeps the custom name.
     */
    private static ItemStack potion(MobEffectInstance... effects) {
        ItemStack stack = new ItemStack(Items.POTION);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.empty(), Optional.empty(), List.of(effects), Optional.of("h7")));
        return stack;
    }

    /**
     * Reads the custom effect list, which is where both the inputs and the raised results keep
     * their effects.
     */
    private static List<MobEffectInstance> effects(ItemStack stack) {
        return stack.get(DataComponents.POTION_CONTENTS).customEffects();
    }

    @Test
    void gradeStepsRaiseAmplifiersAndStretchDurations() {
        TestServer.host();
        // Traced through composed with 3: Speed at amplifier 1 for 3600 ticks becomes amplifier 2
        // for 3670 ticks, while Instant Health at amplifier 0 becomes amplifier 1 and keeps its
        // 1-tick duration, because it is instant.
        ItemStack raised = PreparationGrades.composed(potion(new MobEffectInstance(MobEffects.SPEED, 3600, 1), new MobEffectInstance(MobEffects.INSTANT_HEALTH, 1, 0)), 3);
        assertEquals(2, effects(raised).get(0).getAmplifier());
        assertEquals(3670, effects(raised).get(0).getDuration());
        assertEquals(1, effects(raised).get(1).getAmplifier());
        assertEquals(1, effects(raised).get(1).getDuration());
        assertEquals(Optional.of("h7"), raised.get(DataComponents.POTION_CONTENTS).customName());
        // Speed at amplifier 45 asked to go to 90 stops at amplifier 49, which is grade 50.
        assertEquals(49, effects(PreparationGrades.composed(potion(new MobEffectInstance(MobEffects.SPEED, 20, 45)), 90)).get(0).getAmplifier());
        // A plain potion with no potion contents gives an empty stack, not a raised copy.
        assertTrue(PreparationGrades.composed(new ItemStack(Items.POTION), 3).isEmpty());
    }

    @Test
    void anvilQuoteNeedsGlowstoneAndASinglePotionInReach() {
        var player = TestServer.host().player();
        // The quotes are made at x 1140, z 3140, with the anvil one block east, so it is within
        // the player's reach.
        IndustryAdmission.at(1140, 3140, () -> {
            BlockPos anvil = new BlockPos(1141, 70, 3140);
            TestServer.host().server().overworld().setBlock(anvil, Blocks.ANVIL.defaultBlockState(), Block.UPDATE_ALL);
            ItemStack speed = potion(new MobEffectInstance(MobEffects.SPEED, 3600, 1));
            // Two glowstone raise Speed from amplifier 1 to 2, and the quote uses both as
            // material.
            var quote = PreparationGrades.quote(player, anvil, speed, new ItemStack(Items.GLOWSTONE_DUST, 2));
            assertEquals(2, effects(quote.result()).get(0).getAmplifier());
            assertEquals(2, quote.materialCount());
            // The quote is refused with only one glowstone, with a stack of two potions, and with
            // a position 20 blocks further east, which has no anvil and is out of reach.
            assertNull(PreparationGrades.quote(player, anvil, speed, new ItemStack(Items.GLOWSTONE_DUST, 1)));
            assertNull(PreparationGrades.quote(player, anvil, speed.copyWithCount(2), new ItemStack(Items.GLOWSTONE_DUST, 2)));
            assertNull(PreparationGrades.quote(player, anvil.offset(20, 0, 0), speed, new ItemStack(Items.GLOWSTONE_DUST, 2)));
            TestServer.host().server().overworld().setBlock(anvil, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        });
    }
}
