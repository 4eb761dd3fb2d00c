/*
 * Checks the progression tick (new vanilla levels become RPG rank and attribute points) and the
 * attribute purchase rules (points needed, cap of 20).
 */
package dev.braritec.rpg.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.attributes.PrimaryAttribute;
import org.junit.jupiter.api.Test;

class PlayerProgressionServiceTest {
    @Test
    void newLevelsBecomeRankAndPointsOnTheTick() {
        var player = TestServer.host().player();
        var saved = PlayerProgressionAttachments.getOrCreate(player);
        int level = player.experienceLevel;
        try {
            player.setAttached(PlayerProgressionAttachments.PLAYER_PROGRESSION, PlayerProgressionData.initial());
            player.experienceLevel = 35;
            TestServer.run("tick 1");
            var now = PlayerProgressionAttachments.get(player);
            assertEquals(3, now.rpgRank());
            assertEquals(3, now.availableAttributePoints());
            assertEquals(35, now.highestVanillaLevel());
        } finally {
            player.experienceLevel = level;
            player.setAttached(PlayerProgressionAttachments.PLAYER_PROGRESSION, saved);
            TestServer.run("tick 1");
        }
    }

    @Test
    void purchaseNeedsAPointAndStopsAtTheCap() {
        var none = AttributePurchaseService.purchase(PlayerProgressionData.initial(), PrimaryAttribute.values()[0]);
        assertEquals(AttributePurchaseService.Status.NO_AVAILABLE_POINTS, none.status());
        var data = PlayerProgressionData.initial().observeVanillaLevel(1000);
        for (int i = 0; i < 20; i++) data = AttributePurchaseService.purchase(data, PrimaryAttribute.values()[0]).data();
        assertEquals(20, data.primaryAttributes().value(PrimaryAttribute.values()[0]));
        assertEquals(AttributePurchaseService.Status.ATTRIBUTE_AT_CAP, AttributePurchaseService.purchase(data, PrimaryAttribute.values()[0]).status());
        assertEquals(AttributePurchaseService.Status.SUCCESS, AttributePurchaseService.purchase(data, PrimaryAttribute.values()[1]).status());
    }
}
