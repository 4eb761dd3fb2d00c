/*
 * Checks the canonical profiles the code names and the bundled catalogue holds: the clone profile's egg
 * (ForestSpawnEgg.useOn -> CreativeMobContexts.place -> CanonicalProfiles.apply) places a mob that carries the
 * no-progress tag, and in the End the test dragon's egg places the test Ender Dragon on a cleared arena (the
 * operator lets players in without a confirmed character).
 */
package dev.braritec.rpg.creature.bestiary;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.HostProcess;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import java.util.List;
import java.util.Map;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class CanonicalProfileEggsTest {
    @Test
    void aCloneFromItsEggCarriesTheNoProgressTag() {
        IndustryAdmission.at(1955, 1865, () -> {
            var player = TestServer.host().player();
            player.setGameMode(GameType.CREATIVE);
            try {
                TestServer.run("hold braritec_rpg:canonical_zombie_clone_spawn_egg");
                String out = TestServer.run("use 1957 69 1865");
                List<Mob> mobs = player.level().getEntitiesOfClass(Mob.class, new AABB(1957, 70, 1865, 1958, 71, 1866).inflate(2), CreativeMobContexts::test);
                assertEquals(1, mobs.size(), out);
                assertTrue(CanonicalProfiles.noProgress(mobs.getFirst()));
                mobs.forEach(Mob::discard);
            } finally {
                player.setGameMode(GameType.SURVIVAL);
            }
        });
    }

    @Test
    void theTestDragonsEggPlacesItInTheEnd() {
        String out = HostProcess.run("standin.host.ServerHost", List.of(), List.of("Jugador", "--op"), Map.of("config/forest-accounts.json", "{\"enabled\":true,\"requireCharacter\":false,\"requireDiscord\":false,\"render\":true,\"serviceUrl\":\"http://127.0.0.1:8189\",\"keyFile\":\"\",\"verificationTicks\":1200,\"sessionSeconds\":600,\"mirrorCost\":1,\"invite\":\"https://discord.gg/example\",\"graceSeconds\":86400}"),
                "place minecraft:end_portal ~1 ~ ~", "move ~1 ~ ~", "tick 1", "fill minecraft:stone ~-36 ~-1 ~-36 ~36 ~-1 ~36",
                "fill minecraft:air ~-36 ~ ~-36 ~36 ~24 ~36", "/gamemode creative", "hold braritec_rpg:canonical_ender_dragon_spawn_egg",
                "use ~ ~-1 ~3");
        assertTrue(out.contains("actionbar: forging.braritec_rpg.egg.test_created"), out);
    }
}
