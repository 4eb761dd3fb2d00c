/*
 * Checks a civic town's guard attacking a zombie as the server runs it, set up as a player and the server's operator do it
 * (the host's verbs: deeds used on a bell, on a bed of a walled room with four beds and on a watch barrel; four villagers whose
 * homes are those beds). A resident's talent is its rolled neutral profile's attribute budget, 7 or more only for a rare roll
 * (one villager in thirteen by the default balance), so the operator raises the common budgets in the balance file and reloads
 * it: the civic pass then makes one resident the town's guard, whose defence (CivicVillagerMixin on
 * Villager.customServerAiStep) walks it to the zombie and strikes until it dies.
 */
package dev.braritec.rpg.settlement;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class CivicGuardZombieJobTest {
    @Test
    void theTownsGuardKillsAZombieNearTown() throws Exception {
        var player = TestServer.host().player();
        Vec3 start = player.position();
        AABB town = new AABB(7400, 64, 7400, 7401, 65, 7401).inflate(20);
        Path balance = TestServer.host().server().getWorldPath(LevelResource.ROOT).resolve("serverconfig/forest-rpg-balance.json");
        String before = Files.readString(balance);
        Files.writeString(balance, before.replace("\"commonAttributeBudget\": 3", "\"commonAttributeBudget\": 7")
                .replace("\"uncommonAttributeBudget\": 5", "\"uncommonAttributeBudget\": 7"));
        assertTrue(TestServer.run("/rpg balance recargar").contains("Balance recargado"));
        player.teleportTo(7400.5, 64, 7400.5);
        try {
            TestServer.run("/gamemode creative");
            for (String line : new String[] {"fill minecraft:stone 7385 63 7385 7415 63 7415",
                    "place minecraft:bell 7403 64 7400", "hold minecraft:paper 1 {forest_civic:\"TOWN\"}", "use 7403 64 7400",
                    "fill minecraft:stone 7406 64 7396 7414 66 7404", "fill minecraft:air 7407 64 7397 7413 65 7403",
                    "place minecraft:oak_door[half=lower] 7406 64 7400", "place minecraft:oak_door[half=upper] 7406 65 7400",
                    "place minecraft:red_bed[part=foot,facing=north] 7407 64 7398", "place minecraft:red_bed[part=head,facing=north] 7407 64 7397",
                    "place minecraft:red_bed[part=foot,facing=north] 7409 64 7398", "place minecraft:red_bed[part=head,facing=north] 7409 64 7397",
                    "place minecraft:red_bed[part=foot,facing=north] 7411 64 7398", "place minecraft:red_bed[part=head,facing=north] 7411 64 7397",
                    "place minecraft:red_bed[part=foot,facing=north] 7413 64 7398", "place minecraft:red_bed[part=head,facing=north] 7413 64 7397",
                    "move 7404 64 7398", "hold minecraft:paper 1 {forest_civic:\"HOUSE\"}", "use 7407 64 7397",
                    "place minecraft:barrel 7400 64 7405", "move 7400 64 7402", "hold minecraft:paper 1 {forest_civic:\"WATCH\"}", "use 7400 64 7405"})
                TestServer.run(line);
            for (int bed = 7407; bed <= 7413; bed += 2)
                TestServer.run("summon minecraft:villager " + (bed - 11) + " 64 7394 {Brain:{memories:{\"minecraft:home\":{value:{dimension:\"minecraft:overworld\",pos:[I;" + bed + ",64,7397]}}}}}");
            TestServer.run("tick 450");
            String summoned = TestServer.run("summon minecraft:zombie 7400 64 7390");
            int id = Integer.parseInt(summoned.replaceAll("(?s).*\\(entity (\\d+)\\).*", "$1"));
            Entity zombie = player.level().getEntity(id);
            StringBuilder seen = new StringBuilder();
            for (int wait = 0; wait < 10 && zombie.isAlive(); wait++) seen.append(TestServer.run("tick 20"));
            assertTrue(seen.toString().contains("entity event: 3 on entity " + id), seen.toString());
            assertTrue(player.level().getEntitiesOfClass(Villager.class, town).stream()
                    .anyMatch(villager -> CivicRuntime.identity(villager).role() == CivicRole.GUARD && CivicRuntime.identity(villager).victories() >= 1));
        } finally {
            Files.writeString(balance, before);
            TestServer.run("/rpg balance recargar");
            player.level().getEntitiesOfClass(Entity.class, town, entity -> !(entity instanceof net.minecraft.world.entity.player.Player)).forEach(Entity::discard);
            TestServer.run("fill minecraft:air 7385 64 7385 7415 67 7415");
            TestServer.run("fill minecraft:air 7385 63 7385 7415 63 7415");
            TestServer.run("/gamemode survival");
            player.getInventory().clearContent();
            player.teleportTo(start.x, start.y, start.z);
        }
    }
}
