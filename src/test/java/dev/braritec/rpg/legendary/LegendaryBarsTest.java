/*
 * Checks legendary tracking: a loaded legendary claims its zone and shows its boss bar to a nearby
 * player on the bar tick; destroying it removes the bar and frees the zone.
 */
package dev.braritec.rpg.legendary;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.enemy.EnemyAttachments;
import dev.braritec.rpg.enemy.EnemyProfileGenerator;
import dev.braritec.rpg.enemy.EnemyRarity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Enderman;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The shared host player is moved next to the legendary and put back in the finally block, so
 * other tests find it where it was.
 */
class LegendaryBarsTest {
    @Test
    void loadedLegendaryClaimsItsZoneAndShowsABarUntilDestroyed() {
        var player = TestServer.host().player();
        var level = TestServer.host().server().overworld();
        var saved = player.position();
        Enderman legendary = new Enderman(EntityTypes.ENDERMAN, level);
        Enderman rival = new Enderman(EntityTypes.ENDERMAN, level);
        legendary.setPos(1290, 100, 3290);
        rival.setPos(1300, 100, 3300);
        // The profile is attached before addFreshEntity, so the claim checked below comes from the
        // entity being loaded and not from commitNew.
        legendary.setAttached(EnemyAttachments.PROFILE, EnemyProfileGenerator.generateFixedRarity(5L, "small_packages_bars", EnemyRarity.LEGENDARY, false));
        try {
            player.teleportTo(1280.5, 100, 3280.5);
            level.addFreshEntity(legendary);
            // The rival stands 10 blocks off on both x and z, so it falls in the legendary's zone
            // and is refused.
            assertFalse(LegendaryService.canGenerate(level, rival));
            assertTrue(TestServer.run("tick 20").contains("packet: ClientboundBossEventPacket"));
            legendary.discard();
            // After discard, even a zero-tick step carries a boss event packet, the one that takes
            // the bar away.
            assertTrue(TestServer.run("tick 0").contains("packet: ClientboundBossEventPacket"));
            assertTrue(LegendaryService.canGenerate(level, rival));
        } finally {
            // Cleanup runs even when an assertion fails early, and release and discard are
            // repeated so the zone is left free.
            LegendaryService.release(legendary);
            legendary.discard();
            player.teleportTo(saved.x, saved.y, saved.z);
            TestServer.run("tick 0");
        }
    }
}
