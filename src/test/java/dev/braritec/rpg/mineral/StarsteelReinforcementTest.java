/*
 * Checks starsteel reinforcement: the smithing recipe reinforces one copy of a damageable item
 * only once and refuses other inputs, and a reinforced main-hand tool gets the mining-speed bonus
 * on the "forest_minerals" pass, which is removed when the tool is put away.
 */
package dev.braritec.rpg.mineral;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.SmithingRecipeInput;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StarsteelReinforcementTest {

    @Test
    void smithingReinforcesOnceAndOnlyDamageableItems() {
        // matches needs a level, so the host server's overworld is used.
        var level = TestServer.host().server().overworld();
        var recipe = new StarsteelSmithingRecipe();
        ItemStack reinforcement = new ItemStack(FantasyMineralContent.STARSTEEL_REINFORCEMENT);
        // The input is template, base and addition in that order: no template, the bronze pickaxe
        // as base and the starsteel reinforcement as addition.
        var pick = new SmithingRecipeInput(ItemStack.EMPTY, new ItemStack(FantasyMineralContent.BRONZE_PICKAXE), reinforcement);
        assertTrue(recipe.matches(pick, level));
        ItemStack result = recipe.assemble(pick);
        // The assembled result must carry the reinforced mark and be a single item.
        assertTrue(MineralItemData.reinforced(result));
        assertEquals(1, result.getCount());
        // Feeding the reinforced result back in must not match, so a tool can be reinforced only
        // once.
        assertFalse(recipe.matches(new SmithingRecipeInput(ItemStack.EMPTY, result, reinforcement), level));
        // A stick is refused as the base, because only damageable items are accepted.
        assertFalse(recipe.matches(new SmithingRecipeInput(ItemStack.EMPTY, new ItemStack(Items.STICK), reinforcement), level));
        // An iron ingot as the addition makes an input that does not match; assemble must then
        // give an empty stack rather than a reinforced pickaxe.
        assertTrue(recipe.assemble(new SmithingRecipeInput(ItemStack.EMPTY, new ItemStack(Items.IRON_PICKAXE), new ItemStack(Items.IRON_INGOT))).isEmpty());
    }

    @Test
    void reinforcedToolsMineFaster() {
        var player = TestServer.host().player();
        // The attribute instance is read live, and base is taken before the reinforced tool is
        // held so it holds no bonus.
        var speed = player.getAttribute(Attributes.BLOCK_BREAK_SPEED);
        double base = speed.getValue();
        ItemStack pick = new ItemStack(Items.IRON_PICKAXE);
        // The mark is put on the stack directly, without going through the smithing recipe.
        MineralItemData.reinforce(pick);
        player.setItemInHand(InteractionHand.MAIN_HAND, pick);
        // Ten ticks are run so the bonus pass has acted before the value is read; the expected
        // value is base times 1.1, for example 1.0 becomes 1.1, compared within 1e-6.
        TestServer.run("tick 10");
        assertEquals(base * 1.1, speed.getValue(), 1e-6);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // After the hand is emptied, another ten ticks must bring the value back to base, showing
        // the bonus is removed and not left on the player.
        TestServer.run("tick 10");
        assertEquals(base, speed.getValue(), 1e-6);
    }
}
