/*
 * Checks the refuge's entity-use hook (UseEntityCallback -> RefugeService.interact) through the server
 * host's verbs: beside a finished shrine (an enchanting table on an amethyst block, with hay nearby) the
 * player summons a wolf tamed to it, holds an amethyst shard and uses it on the wolf, and the refuge
 * menu opens (once the owner is out of combat).
 */
package dev.braritec.rpg.industry.pets;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.companion.bond.BondService;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertTrue;

class RefugeInteractionTest {
    @Test
    void amethystOnOwnPetOpensTheRefuge() {
        IndustryAdmission.at(5430, 5430, () -> {
            ServerPlayer p = TestServer.host().player();
            String owner = Arrays.stream(UUIDUtil.uuidToIntArray(p.getUUID())).mapToObj(String::valueOf).collect(Collectors.joining(","));
            TestServer.run("place minecraft:amethyst_block 5432 70 5430");
            TestServer.run("place minecraft:enchanting_table 5432 71 5430");
            TestServer.run("place minecraft:hay_block 5432 71 5431");
            TestServer.run("summon minecraft:wolf 5430 70 5431 {Owner:[I;" + owner + "],Tame:1}");
            try {
                // An attack by an earlier test in the shared server holds the owner in combat for 15 s of
                // wall clock; the refuge opens only outside combat, so this waits it out.
                long end = System.currentTimeMillis() + 20_000;
                while (!BondService.outsideCombat(p) && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException error) {
                        throw new IllegalStateException(error);
                    }
                }
                TestServer.run("hold minecraft:amethyst_shard");
                String out = TestServer.run("interact 5430 70 5431");
                assertTrue(out.contains("menu: Refugio de los v\u00ednculos"), out);
            } finally {
                p.level().getEntitiesOfClass(Wolf.class, new AABB(5425, 65, 5425, 5436, 76, 5436)).forEach(Wolf::discard);
                TestServer.run("fill minecraft:air 5432 70 5430 5432 71 5431");
            }
        });
    }
}
