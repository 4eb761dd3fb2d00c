/*
 * Checks the combat runes: a Cadence rune shortens a bow's draw (never below 8 ticks) and lengthens
 * a crossbow's recovery while plain weapons keep theirs, each rune belongs to its teaching
 * profession, and Guard Step drops its speed boost once the player is not blocking.
 */
package dev.braritec.rpg.industry.mastery;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryCatalog;
import dev.braritec.rpg.profession.Profession;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import org.junit.jupiter.api.Test;

class CombatRunesCadenceTest {
    /**
     * Builds the enchantment holder by hand rather than looking it up in a registry: it is keyed
     * by the mod's id for the rune, at level 1, and its predicate accepts every item, so any stack
     * can carry it.
     */
    private static ItemStack rune(ItemStack stack, String id) {
        stack.enchant(new Holder.Reference<>(ResourceKey.create(Registries.ENCHANTMENT, IndustryCatalog.id(id)),
                new Enchantment(Component.literal(id), 1, 1, item -> true)), 1);
        return stack;
    }

    @Test
    void cadenceChangesBowDrawAndCrossbowRecovery() {
        TestServer.host();
        RunicArtRules rules = RunicArtRules.get();
        ItemStack bow = rune(new ItemStack(Items.BOW), "runic_cadence");
        assertTrue(CombatRunes.has(bow, CombatRunes.Kind.CADENCE));
        // The base of 40 ticks is cut by the configured cadence amount, so the expected value
        // follows the loaded rules rather than a fixed number.
        assertEquals(40 - rules.cadenceDrawTicks(), CombatRunes.draw(bow, 40));
        // A base of 9 minus the cadence amount would fall below the floor, so the result is held
        // at 8 ticks.
        assertEquals(8, CombatRunes.draw(bow, 9));
        assertEquals(40, CombatRunes.draw(new ItemStack(Items.BOW), 40));
        // Only the cadence rune changes the draw: a bow with no rune, or with the ballistic rune,
        // keeps its 40 ticks.
        assertEquals(40, CombatRunes.draw(rune(new ItemStack(Items.BOW), "runic_ballistic"), 40));
        // On a crossbow the same rune works the other way and adds its recovery ticks to the base
        // of 25.
        assertEquals(25 + rules.cadenceRecoveryTicks(), CombatRunes.recovery(rune(new ItemStack(Items.CROSSBOW), "runic_cadence"), 25));
        assertEquals(25, CombatRunes.recovery(new ItemStack(Items.CROSSBOW), 25));
        assertFalse(CombatRunes.has(ItemStack.EMPTY, CombatRunes.Kind.CADENCE));
        assertEquals(List.of(CombatRunes.Kind.CADENCE), CombatRunes.forProfession(Profession.ENCHANTING));
        assertEquals(List.of(CombatRunes.Kind.GUARD_STEP), CombatRunes.forProfession(Profession.SMITHING));
    }

    @Test
    void guardStepBoostEndsWhenThePlayerIsNotBlocking() {
        var player = TestServer.host().player();
        var speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        var guard = IndustryCatalog.id("guard_step_mobility");
        // The modifier is added while the player is not blocking, so a single tick is enough to
        // remove it.
        speed.addTransientModifier(new AttributeModifier(guard, 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        CombatRunes.playerTick(player);
        assertFalse(speed.hasModifier(guard));
        speed.addTransientModifier(new AttributeModifier(guard, 0.5, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        // Clearing the runes through the server removes the modifier too, without waiting for a
        // player tick.
        CombatRunes.clear(TestServer.host().server());
        assertFalse(speed.hasModifier(guard));
    }
}
