/*
 * A sniffer's dig through the vanilla step: a grown sniffer standing on diggable ground digs where it
 * faces, drops what it dug up, and the botany hook pops the ground's ancient species beside it.
 */
package dev.braritec.rpg.industry.botany;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.entity.animal.sniffer.Sniffer;
import net.minecraft.world.entity.item.ItemEntity;
import org.junit.jupiter.api.Test;

class SnifferDigJobTest {
    @Test
    void aSnifferDigsUpTheGroundsSpecies() {
        IndustryAdmission.at(2500, 4270, () -> {
            var player = TestServer.host().player();
            TestServer.run("fill minecraft:grass_block ~-6 ~-1 ~2 ~-4 ~-1 ~6");
            TestServer.run("summon minecraft:sniffer ~-5 ~ ~3 {OnGround:1b}");
            var around = player.getBoundingBox().inflate(10.0);
            try {
                TestServer.run("tick 130");
                var dug = player.level().getEntitiesOfClass(ItemEntity.class, around).stream().map(item -> item.getItem().getItem()).toList();
                assertTrue(dug.size() >= 2, dug.toString());
                var species = BotanyEnvironment.find(player.level(), player.blockPosition().offset(-5, -1, 4));
                assertTrue(dug.contains(species.item()), dug.toString());
            } finally {
                player.level().getEntitiesOfClass(Sniffer.class, around).forEach(Sniffer::discard);
                player.level().getEntitiesOfClass(ItemEntity.class, around).forEach(ItemEntity::discard);
            }
        });
    }
}
