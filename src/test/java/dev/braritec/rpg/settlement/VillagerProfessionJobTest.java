/*
 * Villagers and summoned mobs as the host makes them: a villager summoned with a profession keeps it
 * as a registered profession, whose id the civic trades key their offers by, and a summoned mob is
 * offered to the load events with its command origin, which the MMR records.
 */
package dev.braritec.rpg.settlement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.mmr.MmrMobSpawnOrigin;
import dev.braritec.rpg.mmr.MobThreatAttachments;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import org.junit.jupiter.api.Test;

class VillagerProfessionJobTest {
    private static <T extends Entity> T summoned(Class<T> type, String line) {
        TestServer.run(line);
        var player = TestServer.host().player();
        return player.level().getEntitiesOfClass(type, player.getBoundingBox().inflate(8.0)).getFirst();
    }

    @Test
    void summonedFarmerTradesByItsProfession() {
        Villager farmer = summoned(Villager.class, "summon minecraft:villager ~3 ~ ~ {VillagerData:{profession:\"minecraft:farmer\",level:2}}");
        try {
            assertEquals("minecraft:farmer", farmer.getVillagerData().profession().unwrapKey().orElseThrow().identifier().toString());
            assertFalse(farmer.getOffers().isEmpty());
        } finally {
            farmer.discard();
        }
    }

    @Test
    void summonedMobIsLoadedWithItsCommandOrigin() {
        Zombie zombie = summoned(Zombie.class, "summon minecraft:zombie ~ ~ ~5 {NoAI:1b}");
        try {
            assertEquals(MmrMobSpawnOrigin.PLAYER_PLACED, MobThreatAttachments.spawnOrigin(zombie));
        } finally {
            zombie.discard();
        }
    }
}
