/*
 * Villagers and summoned mobs as the host makes them: a villager summoned with a profession keeps it
 * as a registered profession, whose id the civic trades key their offers by; two fed villagers have a
 * child (through the civic breeding rules); a weakened zombie villager fed a golden apple is cured,
 * becoming a villager (convertTo); and a summoned mob is offered to the load events with its command
 * origin, which the MMR records.
 */
package dev.braritec.rpg.settlement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.mmr.MmrMobSpawnOrigin;
import dev.braritec.rpg.mmr.MobThreatAttachments;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.monster.zombie.ZombieVillager;
import net.minecraft.world.entity.npc.villager.Villager;
import org.junit.jupiter.api.Test;

class VillagerProfessionJobTest {
    /**
     * Runs the summon line, then returns the first entity of the type within 8 blocks of the
     * player's box; getFirst throws if none is found there.
     */
    private static <T extends Entity> T summoned(Class<T> type, String line) {
        TestServer.run(line);
        var player = TestServer.host().player();
        return player.level().getEntitiesOfClass(type, player.getBoundingBox().inflate(8.0)).getFirst();
    }

    @Test
    void summonedFarmerTradesByItsProfession() {
        Villager farmer = summoned(Villager.class, "summon minecraft:villager ~3 ~ ~ {VillagerData:{profession:\"minecraft:farmer\",level:2}}");
        try {
            // unwrapKey is present only for a registered profession holder, so orElseThrow fails
            // for an unregistered one; the identifier prints as namespace:path.
            assertEquals("minecraft:farmer", farmer.getVillagerData().profession().unwrapKey().orElseThrow().identifier().toString());
            // A non-empty offer list shows trades were generated for the farmer profession.
            assertFalse(farmer.getOffers().isEmpty());
        } finally {
            farmer.discard();
        }
    }

    @Test
    void fedVillagersHaveAChild() {
        var player = TestServer.host().player();
        var around = player.getBoundingBox().inflate(8.0);
        try {
            // Three bread each is 3 × 4 = 12 food points, the amount a vanilla villager needs
            // before it is willing to breed.
            TestServer.run("summon minecraft:villager ~3 ~ ~ {Inventory:[{id:\"minecraft:bread\",count:3}]}");
            TestServer.run("summon minecraft:villager ~4 ~ ~ {Inventory:[{id:\"minecraft:bread\",count:3}]}");
            TestServer.run("tick 2");
            var villagers = player.level().getEntitiesOfClass(Villager.class, around);
            // Two parents plus one child make 3, which also requires no other villager within 8
            // blocks of the player.
            assertEquals(3, villagers.size());
            assertEquals(1, villagers.stream().filter(Villager::isBaby).count());
        } finally {
            player.level().getEntitiesOfClass(Villager.class, around).forEach(Villager::discard);
        }
    }

    @Test
    void aZombieVillagerIsCuredIntoAVillager() {
        var player = TestServer.host().player();
        var around = player.getBoundingBox().inflate(8.0);
        try {
            // NoAI keeps the zombie villager still, so the interact at the same offset reaches it.
            ZombieVillager weakened = summoned(ZombieVillager.class, "summon minecraft:zombie_villager ~3 ~ ~ {NoAI:1b}");
            // Vanilla cures a zombie villager only when it has Weakness as the golden apple is
            // fed.
            weakened.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, 600));
            TestServer.run("hold minecraft:golden_apple");
            TestServer.run("interact ~3 ~ ~");
            assertTrue(weakened.isConverting());
            // The first one is discarded so the next summoned call cannot return it.
            weakened.discard();
            // ConversionTime 1 makes the cure finish on the very next tick.
            ZombieVillager curing = summoned(ZombieVillager.class, "summon minecraft:zombie_villager ~3 ~ ~ {NoAI:1b,ConversionTime:1}");
            TestServer.run("tick 1");
            assertTrue(curing.isRemoved());
            assertEquals(1, player.level().getEntitiesOfClass(Villager.class, around).size());
        } finally {
            player.level().getEntitiesOfClass(Mob.class, around, mob -> mob instanceof Villager || mob instanceof ZombieVillager).forEach(Mob::discard);
            // Clearing the inventory removes any golden apple the hold command left behind.
            player.getInventory().clearContent();
        }
    }

    @Test
    void summonedMobIsLoadedWithItsCommandOrigin() {
        Zombie zombie = summoned(Zombie.class, "summon minecraft:zombie ~ ~ ~5 {NoAI:1b}");
        try {
            // A mob summoned by command must be recorded as player placed.
            assertEquals(MmrMobSpawnOrigin.PLAYER_PLACED, MobThreatAttachments.spawnOrigin(zombie));
        } finally {
            zombie.discard();
        }
    }
}
