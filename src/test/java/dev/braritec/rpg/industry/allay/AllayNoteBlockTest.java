/*
 * Checks that an allay set to collect at a note block station works only once it hears its station
 * (vanilla's note block game event -> AllayAi.hearNoteblock -> AllayMusicMixin -> AllayService.heard):
 * started and silent it leaves a matching item lying, and after the station is played it collects it.
 */
package dev.braritec.rpg.industry.allay;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.allay.Allay;
import net.minecraft.world.entity.item.ItemEntity;
import org.junit.jupiter.api.Test;

class AllayNoteBlockTest {
    @Test
    void anAllayCollectsAfterItsNoteBlockPlays() {
        IndustryAdmission.at(15470, -15410, () -> {
            var player = TestServer.host().player();
            var around = player.getBoundingBox().inflate(8.0);
            try {
                for (String line : new String[] {"place minecraft:note_block ~3 ~ ~3", "summon minecraft:allay ~2 ~ ~", "hold minecraft:diamond 3",
                        "interact ~2 ~ ~", "hold minecraft:brush", "interact ~2 ~ ~", "click 28", "sneak on", "use ~3 ~ ~3", "sneak off",
                        "interact ~2 ~ ~", "click 32", "close",
                        "summon minecraft:item ~2 ~ ~-2 {Item:{id:\"minecraft:diamond\",count:1}}", "tick 40"}) TestServer.run(line);
                ItemEntity diamond = player.level().getEntitiesOfClass(ItemEntity.class, around).getFirst();
                assertFalse(diamond.isRemoved());
                assertTrue(TestServer.run("use ~3 ~ ~3").contains("sound: minecraft:block.note_block.harp"));
                TestServer.run("tick 60");
                assertTrue(diamond.isRemoved());
                assertTrue(AllayService.audible(player.level().getEntitiesOfClass(Allay.class, around).getFirst()));
            } finally {
                TestServer.run("sneak off");
                player.level().getEntitiesOfClass(Entity.class, around, entity -> entity instanceof Allay || entity instanceof ItemEntity).forEach(Entity::discard);
            }
        });
    }
}
