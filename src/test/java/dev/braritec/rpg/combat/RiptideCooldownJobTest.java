/*
 * Checks the riptide spin and its shared cooldown (TridentItem.releaseUsing with riptide's strength,
 * RiptideCooldownMixin; the player's tick counting cooldowns down): a player standing in water spins with a
 * riptide trident, which wears it and starts the pearl-length cooldown; a spin during it does nothing, and
 * once it has run out the trident spins again.
 */
package dev.braritec.rpg.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.core.BlockPos;
import org.junit.jupiter.api.Test;

class RiptideCooldownJobTest {
    /** Stands in the water (a spin from the ground lifts the player out of it) and spins. */
    private static void spin(BlockPos water) {
        TestServer.run("move " + water.getX() + " " + water.getY() + " " + water.getZ());
        TestServer.run("use");
        TestServer.run("tick 10");
        TestServer.run("release");
    }

    @Test
    void aSpinSetsTheSharedCooldownAndItRunsOut() {
        IndustryAdmission.at(3480, 5300, () -> {
            var player = TestServer.host().player();
            try {
                TestServer.run("fill minecraft:stone ~-1 ~ ~-1 ~1 ~1 ~1");
                TestServer.run("fill minecraft:air ~ ~ ~ ~ ~1 ~");
                TestServer.run("place minecraft:water ~ ~ ~");
                TestServer.run("hold minecraft:air");
                TestServer.run("summon minecraft:item ~ ~ ~ {Item:{id:\"minecraft:trident\",count:1,components:{enchantments:{\"minecraft:riptide\":1}}}}");
                TestServer.run("tick 2");
                BlockPos water = player.blockPosition();
                spin(water);
                var trident = player.getMainHandItem();
                assertEquals(1, trident.getDamageValue());
                assertTrue(player.getCooldowns().isOnCooldown(trident));
                spin(water);
                assertEquals(1, trident.getDamageValue());
                TestServer.run("tick " + PearlActionCooldown.ticks());
                assertFalse(player.getCooldowns().isOnCooldown(trident));
                spin(water);
                assertEquals(2, trident.getDamageValue());
            } finally {
                player.getCooldowns().removeCooldown(PearlActionCooldown.RIPTIDE);
                TestServer.run("fill minecraft:air 3479 70 5299 3481 71 5301");
            }
        });
    }
}
