/*
 * Checks drinking a vanilla potion through its use and the player's ticks (completeUsingItem ->
 * Item.finishUsingItem -> Consumable.onConsume -> PotionContents.onConsume): the potion's effect is
 * applied, the drink restores the configured potion thirst and the glass bottle is left in the hand.
 */
package dev.braritec.rpg.alchemy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.config.RpgServerConfigService;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.thirst.PlayerThirstAttachments;
import dev.braritec.rpg.thirst.PlayerThirstData;
import dev.braritec.rpg.thirst.PlayerThirstService;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import org.junit.jupiter.api.Test;

class PotionDrinkTest {
    @Test
    void drinkingARegenerationPotionRegeneratesAndQuenches() {
        IndustryAdmission.at(2570, 4290, () -> {
            var player = TestServer.host().player();
            // The real thirst data is kept so finally can restore it whatever the test changed.
            var saved = PlayerThirstAttachments.getOrCreate(player);
            try {
                player.setAttached(PlayerThirstAttachments.PLAYER_THIRST, PlayerThirstData.initial());
                // Thirst is reset and then drawn down by 15, so there is room below the starting
                // level for the drink to add to, and the gain is measured from this lowered value.
                PlayerThirstService.consumeForSalt(player, 15);
                int before = PlayerThirstAttachments.get(player).thirstLevel();
                player.setItemInHand(InteractionHand.MAIN_HAND, PotionContents.createItemStack(Items.POTION, Potions.REGENERATION));
                // The use only starts drinking; the 32 ticks let the player's use run to its end,
                // where the effect is applied and the bottle is left.
                Items.POTION.use(player.level(), player, InteractionHand.MAIN_HAND);
                TestServer.run("tick 32");
                assertTrue(player.hasEffect(MobEffects.REGENERATION));
                assertTrue(player.getMainHandItem().is(Items.GLASS_BOTTLE));
                // The gain must equal the configured potion restore exactly, neither more nor
                // less.
                assertEquals(RpgServerConfigService.current(player.level().getServer()).survivalAdvanced().potionRestore(),
                        PlayerThirstAttachments.get(player).thirstLevel() - before);
            } finally {
                // Hand, effect and thirst are reset so later tests start from the player's earlier
                // state.
                player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
                player.removeEffect(MobEffects.REGENERATION);
                player.setAttached(PlayerThirstAttachments.PLAYER_THIRST, saved);
            }
        });
    }
}
