/*
 * Checks the study records an anvil leaves: only raised enchantments are recorded, as applied onto
 * a tool and as merely seen onto a book, for an admitted player; creative players record nothing.
 */
package dev.braritec.rpg.settlement.enchantstudy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class StudyAnvilRecordTest {
    /**
     * Builds a fresh enchantment set from empty, sets both enchantments at their levels, and
     * stores it on the stored-enchantments component for an enchanted book or the ordinary
     * enchantments component otherwise, so the anvil sees a book as a book; it returns the same
     * stack it was given.
     */
    private static ItemStack with(ItemStack stack, Holder<Enchantment> a, int levelA, Holder<Enchantment> b, int levelB) {
        var enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        enchantments.set(a, levelA);
        enchantments.set(b, levelB);
        stack.set(stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS, enchantments.toImmutable());
        return stack;
    }

    @Test
    void onlyRaisedEnchantmentsAreRecorded() {
        var player = TestServer.host().player();
        var state = StudyState.get(TestServer.host().server());
        var registry = player.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
        Holder<Enchantment> knockback = registry.getOrThrow(Enchantments.KNOCKBACK), bane = registry.getOrThrow(Enchantments.BANE_OF_ARTHROPODS);
        // The player's existing record is kept aside and replaced by an empty one, so every entry
        // starts at zero; the finally block puts it back.
        StudyState.Record before = state.record(player.getUUID());
        state.put(player.getUUID(), StudyState.Record.empty());
        IndustryAdmission.at(2740, 4740, () -> {
            try {
                // Knockback goes from 1 to 2 onto a tool, so it is raised; bane stays at 2 on both
                // sides, so it is not.
                StudyService.anvil(player, with(new ItemStack(Items.IRON_SWORD), knockback, 1, bane, 2), with(new ItemStack(Items.IRON_SWORD), knockback, 2, bane, 2));
                // A raise applied onto a tool fills both fields of the entry with the new level,
                // here (2, 2).
                assertEquals(new StudyState.Entry(2, 2), StudyService.record(player).entry(StudyService.id(knockback)));
                assertEquals(new StudyState.Entry(0, 0), StudyService.record(player).entry(StudyService.id(bane)));
                // On books knockback stays at 1 while bane goes from 2 to 4, so only bane is
                // raised, and a book raise fills just the first field.
                StudyService.anvil(player, with(new ItemStack(Items.ENCHANTED_BOOK), knockback, 1, bane, 2), with(new ItemStack(Items.ENCHANTED_BOOK), knockback, 1, bane, 4));
                assertEquals(new StudyState.Entry(4, 0), StudyService.record(player).entry(StudyService.id(bane)));
                // In creative, bane rising from 2 to 5 must leave the entry at (4, 0).
                player.setGameMode(GameType.CREATIVE);
                StudyService.anvil(player, with(new ItemStack(Items.IRON_SWORD), knockback, 1, bane, 2), with(new ItemStack(Items.IRON_SWORD), knockback, 1, bane, 5));
                assertEquals(new StudyState.Entry(4, 0), StudyService.record(player).entry(StudyService.id(bane)));
            } finally {
                // Survival is restored in finally so a failed assertion cannot leave the shared
                // host player in creative for later tests.
                player.setGameMode(GameType.SURVIVAL);
                state.put(player.getUUID(), before);
            }
        });
    }
}
