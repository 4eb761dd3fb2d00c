/*
 * Checks the civic fallback of a villager's right click (CivicVillagerMixin.mobInteract -> CivicRuntime.interact):
 * outside a colony, a villager that took the office of a bank registered with deeds names its role and opens
 * the bank.
 */
package dev.braritec.rpg.settlement;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CivicVillagerInteractTest {
    /* A town bell, a house with its bed and a roofed lectern, each with its deed; its resident takes the bank. */
    @Test
    void aBankerOutsideAColonyOpensItsRoleFromARightClick() {
        var player = TestServer.host().player();
        Vec3 before = player.position();
        try {
            for (String line : new String[] {"move 13000 64 60", "fill minecraft:oak_planks ~1 ~-1 ~1 ~5 ~2 ~5",
                    "fill minecraft:air ~2 ~ ~2 ~3 ~1 ~4", "place minecraft:oak_door ~2 ~ ~1", "place minecraft:red_bed[part=head] ~3 ~ ~4",
                    "place minecraft:lectern ~5 ~ ~1", "place minecraft:bell ~ ~ ~3", "hold minecraft:paper 1 {forest_civic:\"TOWN\"}",
                    "use ~ ~ ~3", "hold minecraft:paper 1 {forest_civic:\"HOUSE\"}", "use ~3 ~ ~4",
                    "hold minecraft:paper 1 {forest_civic:\"BANK\"}", "use ~5 ~ ~1",
                    "summon minecraft:villager ~2 ~ ~3 {UUID:[I;1,2,3,4],Brain:{memories:{\"minecraft:home\":{value:{dimension:\"minecraft:overworld\",pos:[I;13003,64,64]}}}}}",
                    "tick 200", "hold minecraft:air"}) TestServer.run(line);
            // The resident walks about its town; the click goes where it stands.
            var banker = player.level().getEntitiesOfClass(Villager.class, new AABB(12990, 50, 50, 13010, 80, 80)).getFirst().blockPosition();
            String out = TestServer.run("interact " + banker.getX() + " " + banker.getY() + " " + banker.getZ());
            assertTrue(out.contains(" · civic.braritec_rpg.role.banker") && out.contains("menu: finance.braritec_rpg.title"), out);
        } finally {
            player.closeContainer();
            player.level().getEntitiesOfClass(Villager.class, new AABB(12990, 50, 50, 13010, 80, 80)).forEach(Entity::discard);
            player.teleportTo(before.x, before.y, before.z);
            TestServer.run("tick 0");
        }
    }
}
