/*
 * A tavern meal as a player on the server host gets one: a town bell, a house room with its bed and a
 * roofed barrel, each registered with its deed, and two villagers living in the house, one of whom
 * takes the tavern's office (the other may lead the town). A fed player is refused; once Hunger's
 * exhaustion has drained the player's food, the tavern serves for 2 emeralds: 8 food points at the
 * meal's 0.6 saturation modifier.
 */
package dev.braritec.rpg.settlement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class CivicTavernMealJobTest {
    @Test
    void aHungryPlayerEatsAtAStaffedTavern() {
        var player = TestServer.host().player();
        var food = player.getFoodData();
        try {
            IndustryAdmission.at(13330, -9170, () -> {
                for (String line : new String[]{"fill minecraft:oak_planks ~1 ~-1 ~1 ~5 ~2 ~5", "fill minecraft:air ~2 ~ ~2 ~3 ~1 ~4",
                        "place minecraft:oak_door ~2 ~ ~1", "place minecraft:red_bed[part=head] ~3 ~ ~4", "place minecraft:red_bed[part=head] ~2 ~ ~4",
                        "place minecraft:barrel ~5 ~ ~1",
                        "place minecraft:bell ~ ~ ~3", "hold minecraft:paper 1 {forest_civic:\"TOWN\"}", "use ~ ~ ~3",
                        "hold minecraft:paper 1 {forest_civic:\"HOUSE\"}", "use ~3 ~ ~4", "hold minecraft:paper 1 {forest_civic:\"TAVERN\"}", "use ~5 ~ ~1",
                        "summon minecraft:villager ~2 ~ ~3 {Brain:{memories:{\"minecraft:home\":{value:{dimension:\"minecraft:overworld\",pos:[I;13333,70,-9166]}}}}}",
                        "summon minecraft:villager ~3 ~ ~3 {Brain:{memories:{\"minecraft:home\":{value:{dimension:\"minecraft:overworld\",pos:[I;13332,70,-9166]}}}}}",
                        "tick 400", "hold minecraft:emerald 5"}) TestServer.run(line);
                assertTrue(TestServer.run("/poblado taberna comer").contains("civic.braritec_rpg.denied"));
                // In a long-running server the effect may end before its time, so it is given again while the food is up.
                for (int i = 0; i < 20 && food.getFoodLevel() >= 12; i++) {
                    if (!player.hasEffect(MobEffects.HUNGER)) TestServer.run("/effect give @s minecraft:hunger 8 99");
                    TestServer.run("tick 20");
                }
                int hungry = food.getFoodLevel();
                float saturation = food.getSaturationLevel();
                assertTrue(hungry < 12);
                assertTrue(TestServer.run("/poblado taberna comer").contains("civic.braritec_rpg.done"));
                assertEquals(hungry + 8, food.getFoodLevel());
                assertEquals(saturation + 9.6F, food.getSaturationLevel(), 0.001F);
                assertEquals(3, player.getInventory().countItem(Items.EMERALD));
            });
        } finally {
            player.removeEffect(MobEffects.HUNGER);
            food.setFoodLevel(20);
            food.setSaturation(5.0F);
            food.setExhaustion(0.0F);
            player.level().getEntitiesOfClass(Villager.class, new AABB(new BlockPos(13330, 70, -9170)).inflate(8)).forEach(Villager::discard);
        }
    }
}
