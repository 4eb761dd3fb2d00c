/*
 * Checks the glowstone grade quote on tipped arrows: an arrow's effects rise one grade for the
 * promotion fee, while infinite effects, more than four effects, or a grade above 5 without the
 * experience are refused.
 */
package dev.braritec.rpg.enchanting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.mastery.RunicArtRules;
import java.util.Collections;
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

class PreparationArrowGradeTest {
    /**
     * The arrow carries only custom effects, with no base potion, colour or name, so the quote
     * works from those effects alone.
     */
    private static ItemStack arrow(List<MobEffectInstance> effects) {
        ItemStack stack = new ItemStack(Items.TIPPED_ARROW);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.empty(), Optional.empty(), effects, Optional.empty()));
        return stack;
    }

    @Test
    void arrowGradeRisesForAFeeWithinItsLimits() {
        var player = TestServer.host().player();
        var level = TestServer.host().server().overworld();
        BlockPos anvil = new BlockPos(2681, 70, 4680);
        // IndustryAdmission.at runs the checks at x 2680, z 4680; the anvil placed inside sits one
        // block east of that point.
        IndustryAdmission.at(2680, 4680, () -> {
            level.setBlock(anvil, Blocks.ANVIL.defaultBlockState(), Block.UPDATE_ALL);
            // Eight glowstone dust is offered in every quote, so the refusals below come from the
            // arrow's effects, not from running short of material.
            ItemStack glowstone = new ItemStack(Items.GLOWSTONE_DUST, 8);
            // Poison at amplifier 0 for 400 ticks comes back at amplifier 1, one grade up, and
            // still as a tipped arrow.
            var quote = PreparationGrades.quote(player, anvil, arrow(List.of(new MobEffectInstance(MobEffects.POISON, 400, 0))), glowstone);
            assertEquals(Items.TIPPED_ARROW, quote.result().getItem());
            assertEquals(1, quote.result().get(DataComponents.POTION_CONTENTS).customEffects().get(0).getAmplifier());
            // The level cost is the promotion base fee from RunicArtRules plus 1, and the player
            // needs level 1 to apply it.
            assertEquals(RunicArtRules.get().promotionBaseFee() + 1, quote.levels());
            assertEquals(1, quote.minimumLevel());
            // A duration of -1 marks an infinite effect, which is refused.
            assertNull(PreparationGrades.quote(player, anvil, arrow(List.of(new MobEffectInstance(MobEffects.POISON, -1, 0))), glowstone));
            // Five effects exceed the four-effect limit.
            assertNull(PreparationGrades.quote(player, anvil, arrow(Collections.nCopies(5, new MobEffectInstance(MobEffects.POISON, 400, 0))), glowstone));
            // Amplifier 5 would rise above grade 5, which the host player lacks the experience
            // for, so no quote is given.
            assertNull(PreparationGrades.quote(player, anvil, arrow(List.of(new MobEffectInstance(MobEffects.POISON, 400, 5))), glowstone));
            level.setBlock(anvil, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        });
    }
}
