/*
 * Checks drinking from a drink flask (DrinkFlaskItem.use, then the player's ticks until the use
 * completes -> finishUsingItem): the held flask itself loses one dose.
 */
package dev.braritec.rpg.industry.city;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.fortification.FortificationTier;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.IndustryCatalog;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import org.junit.jupiter.api.Test;

class DrinkFlaskItemTest {
    /* Two water doses, one drink: one dose left in the hand. */
    @Test
    void drinkingTakesOneDoseFromTheHeldFlask() {
        IndustryAdmission.at(2450, 4190, () -> {
            var player = TestServer.host().player();
            var flask = BuiltInRegistries.ITEM.getValue(IndustryCatalog.id(DrinkFlaskItem.id(FortificationTier.WOOD)));
            ItemStack water = Items.POTION.getDefaultInstance();
            water.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.WATER));
            ItemStack held = new ItemStack(flask);
            DrinkFlaskItem.store(held, water, 2);
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            flask.use(player.level(), player, InteractionHand.MAIN_HAND);
            TestServer.run("tick 32");
            assertEquals(1, DrinkFlaskItem.units(player.getMainHandItem()));
        });
    }
}
