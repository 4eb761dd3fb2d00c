/*
 * Checks that a reef binds fish let out of buckets (MobBucketItem pouring its cod, which remembers it
 * came from a bucket; ReefService.use registering the reef): in a walled pool with seagrass and a
 * shelter, two cod poured from cod buckets make the reef ready, and a sneaking brush on its prismarine
 * root registers it with both fish bound; by night a bound fish swims through the pool (its water navigation, the
 * seagrass holding water) into the shelter, a block of water under a stone, and the brush reads it sheltering.
 */
package dev.braritec.rpg.industry.reef;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.entity.animal.fish.AbstractFish;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class ReefBucketFishJobTest {
    @Test
    void fishFromBucketsAreBoundByAReadyReef() {
        IndustryAdmission.at(3440, 5300, () -> {
            var player = TestServer.host().player();
            try {
                TestServer.run("fill minecraft:stone ~-5 ~-2 ~3 ~5 ~1 ~13");
                TestServer.run("fill minecraft:water ~-4 ~ ~4 ~4 ~1 ~12");
                TestServer.run("place minecraft:prismarine ~ ~-1 ~8");
                TestServer.run("place minecraft:seagrass ~1 ~ ~8");
                TestServer.run("place minecraft:seagrass ~-1 ~ ~8");
                TestServer.run("place minecraft:stone ~4 ~ ~11");
                TestServer.run("place minecraft:stone ~3 ~1 ~11");
                TestServer.run("move ~ ~ ~6");
                TestServer.run("look 90 0");
                for (int i = 0; i < 2; i++) {
                    TestServer.run("hold minecraft:cod_bucket");
                    TestServer.run("use");
                }
                TestServer.run("tick 2");
                TestServer.run("hold minecraft:brush");
                TestServer.run("sneak on");
                String out = TestServer.run("use ~ ~-1 ~2");
                assertTrue(out.contains("chat: reef.braritec_rpg.registered[2, 0]"), out);
                // By night a bound fish swims to the reef's shelter, under the stone and by the wall, and keeps there.
                var level = TestServer.host().server().overworld();
                long time = level.getDayTime();
                TestServer.run("move ~2 ~ ~2");
                try {
                    TestServer.run("/time set night");
                    TestServer.run("tick 200");
                    out = TestServer.run("interact ~1 ~ ~3");
                    assertTrue(out.contains("reef.braritec_rpg.activity.shelter"), out);
                } finally {
                    level.setDayTime(time);
                    TestServer.run("move ~-2 ~ ~-2");
                }
            } finally {
                TestServer.run("sneak off");
                TestServer.run("look 0 0");
                player.level().getEntitiesOfClass(AbstractFish.class, new AABB(player.blockPosition()).inflate(16)).forEach(fish -> fish.discard());
                TestServer.run("fill minecraft:air ~-5 ~-2 ~-3 ~5 ~1 ~7");
            }
        });
    }
}
