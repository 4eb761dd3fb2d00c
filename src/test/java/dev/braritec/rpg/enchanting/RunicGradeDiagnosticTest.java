/*
 * Checks the anvil grade rules beyond the merge quote: which enchantments may pass their native
 * maximum, the reason the anvil shows for each refused pair, and the amethyst promotion quote.
 */
package dev.braritec.rpg.enchanting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.industry.mastery.RunicArtRules;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

/**
 * The tests use the server host's player and registries from TestServer; the two anvil tests each
 * place a real anvil inside an IndustryAdmission scope at their own spot and set it back to air
 * when done.
 */
class RunicGradeDiagnosticTest {
    /**
     * A reference holder for an enchantment outside the server's registry, under the mod's own id;
     * the tests expect RunicGrades to keep it at its own maximum of 3 and to refuse it on an iron
     * pickaxe.
     */
    private static final Holder<Enchantment> FOREIGN = new Holder.Reference<>(
            ResourceKey.create(Registries.ENCHANTMENT, IndustryCatalog.id("grade_test_rune")),
            new Enchantment(Component.literal("rune"), 3, 1, stack -> false));

    /**
     * Fetches the holder from the running server's enchantment registry, so it is a registered
     * reference; getOrThrow fails the test at once if the key is absent.
     */
    private static Holder<Enchantment> vanilla(ResourceKey<Enchantment> key) {
        return TestServer.host().server().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key);
    }

    /**
     * Builds an enchanted book from alternating holder and level arguments, so book(sharpness, 5,
     * smite, 5) stores both enchantments at 5; the casts require each pair to be a holder followed
     * by an Integer.
     */
    private static ItemStack book(Object... pairs) {
        ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
        var stored = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        // The loop steps by two, so each pair sets one stored enchantment, and a later pair for
        // the same holder overwrites the earlier level.
        for (int i = 0; i < pairs.length; i += 2) stored.set((Holder<Enchantment>) pairs[i], (Integer) pairs[i + 1]);
        book.set(DataComponents.STORED_ENCHANTMENTS, stored.toImmutable());
        return book;
    }

    /**
     * Reduces the anvil's refusal message to its translation key without the mod prefix, so
     * "mastery.braritec_rpg.grade_maximum" compares as "grade_maximum"; the cast expects the
     * diagnostic to be a translatable component.
     */
    private static String reason(BlockPos anvil, ItemStack base, ItemStack addition) {
        return ((TranslatableContents) RunicGrades.diagnostic(TestServer.host().player(), anvil, base, addition).getContents())
                .getKey().replace("mastery.braritec_rpg.", "");
    }

    @Test
    void onlyVanillaEnchantmentsPassTheirNativeMaximum() {
        Holder<Enchantment> sharpness = vanilla(Enchantments.SHARPNESS);
        assertTrue(RunicGrades.vanilla(sharpness));
        // Sharpness is allowed past its native maximum of 5, up to RunicGrades.MAX.
        assertEquals(RunicGrades.MAX, RunicGrades.maximum(sharpness));
        assertTrue(RunicGrades.supports(sharpness, new ItemStack(Items.IRON_PICKAXE)));
        assertFalse(RunicGrades.vanilla(FOREIGN));
        // A direct holder around sharpness's own value is not treated as vanilla, so the check
        // goes by the holder and not by the enchantment value.
        assertFalse(RunicGrades.vanilla(Holder.direct(sharpness.value())));
        assertEquals(3, RunicGrades.maximum(FOREIGN));
        assertFalse(RunicGrades.supports(FOREIGN, new ItemStack(Items.IRON_PICKAXE)));
    }

    @Test
    void anvilNamesTheFirstRuleABlockedPairBreaks() {
        Holder<Enchantment> sharpness = vanilla(Enchantments.SHARPNESS), smite = vanilla(Enchantments.SMITE);
        BlockPos anvil = new BlockPos(2651, 70, 4650);
        // This call comes before the admission scope opens and before any anvil stands at this
        // position, and it is expected to fail on the context rule.
        assertEquals("grade_context", reason(anvil, book(sharpness, 3), book(sharpness, 3)));
        IndustryAdmission.at(2650, 4650, () -> {
            var level = TestServer.host().server().overworld();
            level.setBlock(anvil, Blocks.ANVIL.defaultBlockState(), Block.UPDATE_ALL);
            ItemStack potion = new ItemStack(Items.POTION);
            potion.set(DataComponents.POTION_CONTENTS, new PotionContents(Optional.empty(), Optional.empty(), List.of(new MobEffectInstance(MobEffects.SPEED, 200, 3)), Optional.empty()));
            assertEquals("grade_unchanged", reason(anvil, book(sharpness, 3), book(sharpness, 3)));
            // The base is a stack of two books, which fails the one-item rule even though both
            // books hold sharpness 3.
            assertEquals("grade_one_item", reason(anvil, book(sharpness, 3).copyWithCount(2), book(sharpness, 3)));
            // A book holding two enchantments cannot be promoted with amethyst.
            assertEquals("grade_one_enchantment", reason(anvil, book(sharpness, 5, smite, 5), new ItemStack(Items.AMETHYST_SHARD, 8)));
            // Grade 3 is below sharpness's native maximum of 5, so amethyst is refused until that
            // grade is reached.
            assertEquals("grade_native_first", reason(anvil, book(sharpness, 3), new ItemStack(Items.AMETHYST_SHARD, 8)));
            // At grade 5 the native-maximum rule passes, and the refusal comes from the next rule
            // instead.
            assertEquals("grade_apply_first", reason(anvil, book(sharpness, 5), new ItemStack(Items.AMETHYST_SHARD, 8)));
            // A book already at RunicGrades.MAX has no higher grade to be promoted to.
            assertEquals("grade_maximum", reason(anvil, book(sharpness, RunicGrades.MAX), new ItemStack(Items.AMETHYST_SHARD, 8)));
            assertEquals("grade_unsupported", reason(anvil, new ItemStack(Items.IRON_SWORD), book(FOREIGN, 1)));
            // The potion carries Speed at amplifier 3 for 200 ticks and meets glowstone dust,
            // which is expected to break the material rule.
            assertEquals("grade_material", reason(anvil, potion, new ItemStack(Items.GLOWSTONE_DUST, 2)));
            // Two grade-6 books are expected to stop at the level rule.
            assertEquals("grade_level", reason(anvil, book(sharpness, 6), book(sharpness, 6)));
            level.setBlock(anvil, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        });
    }

    @Test
    void amethystPromotesAMaximumBookOneGradeForAFee() {
        var player = TestServer.host().player();
        Holder<Enchantment> sharpness = vanilla(Enchantments.SHARPNESS);
        RunicArtRules rules = RunicArtRules.get();
        BlockPos anvil = new BlockPos(2661, 70, 4660);
        IndustryAdmission.at(2660, 4660, () -> {
            TestServer.host().server().overworld().setBlock(anvil, Blocks.ANVIL.defaultBlockState(), Block.UPDATE_ALL);
            // The quote is taken in creative mode; the finally block returns the player to
            // survival and removes the anvil even when an assertion fails.
            player.setGameMode(GameType.CREATIVE);
            try {
                // A single amethyst shard is offered with a grade-5 book, and the expected result
                // is grade 6.
                var quote = RunicGrades.quote(player, anvil, book(sharpness, 5), new ItemStack(Items.AMETHYST_SHARD), "");
                assertEquals(6, quote.result().get(DataComponents.STORED_ENCHANTMENTS).getLevel(sharpness));
                assertEquals(rules.promotionBaseFee() + 3, quote.levels());
                // The divisor is applied with integer division to the target grade, so a divisor
                // of 4 would add 1 shard to the base count.
                assertEquals(rules.promotionAmethystBase() + 6 / rules.promotionAmethystDivisor(), quote.materialCount());
                // The minimum player level is the requirement for grade 6, the promotion's target.
                assertEquals(RunicGrades.requirement(6), quote.minimumLevel());
                // A non-vanilla book gets no quote at all (null), even with 8 shards offered.
                assertEquals(null, RunicGrades.quote(player, anvil, book(FOREIGN, 3), new ItemStack(Items.AMETHYST_SHARD, 8), ""));
            } finally {
                player.setGameMode(GameType.SURVIVAL);
                TestServer.host().server().overworld().setBlock(anvil, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            }
        });
    }
}
