/*
 * Checks the progression tick (new vanilla levels become RPG rank and attribute points), the
 * attribute purchase rules (points needed, cap of 20) and that an older save over the attribute
 * budget loads rescaled.
 */
package dev.braritec.rpg.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.attributes.PrimaryAttribute;
import org.junit.jupiter.api.Test;

/**
 * Each test here works on the shared host player from TestServer, so it first saves the
 * progression it changes and puts it back in its finally block.
 */
class PlayerProgressionServiceTest {
    @Test
    void newLevelsBecomeRankAndPointsOnTheTick() {
        var player = TestServer.host().player();
        // getOrCreate keeps the player's real progression, creating one if needed, so the finally
        // block has a value to restore.
        var saved = PlayerProgressionAttachments.getOrCreate(player);
        int level = player.experienceLevel;
        try {
            // Starting from initial data means the rank and points checked below come only from
            // the 35 levels set next.
            player.setAttached(PlayerProgressionAttachments.PLAYER_PROGRESSION, PlayerProgressionData.initial());
            player.experienceLevel = 35;
            // The levels are turned into progression on the server tick, so one tick must run
            // before the attachment is read again.
            TestServer.run("tick 1");
            var now = PlayerProgressionAttachments.get(player);
            // The assertions fix the result for 35 levels: rank 3, 3 spendable points, and 35
            // stored as the highest level seen.
            assertEquals(3, now.rpgRank());
            assertEquals(3, now.availableAttributePoints());
            assertEquals(35, now.highestVanillaLevel());
        } finally {
            player.experienceLevel = level;
            player.setAttached(PlayerProgressionAttachments.PLAYER_PROGRESSION, saved);
            // One more tick runs with the player's own levels and progression restored, so later
            // tests do not see the 35-level state.
            TestServer.run("tick 1");
        }
    }

    @Test
    void purchaseNeedsAPointAndStopsAtTheCap() {
        // Initial data has no spendable points, so the very first purchase is refused.
        var none = AttributePurchaseService.purchase(PlayerProgressionData.initial(), PrimaryAttribute.values()[0]);
        assertEquals(AttributePurchaseService.Status.NO_AVAILABLE_POINTS, none.status());
        // Level 1000 gives at least 21 points: twenty buys of the first attribute and then one buy
        // of the second all succeed.
        var data = PlayerProgressionData.initial().observeVanillaLevel(1000);
        // purchase does not change the data it is given; the loop passes each result's data() into
        // the next call.
        for (int i = 0; i < 20; i++) data = AttributePurchaseService.purchase(data, PrimaryAttribute.values()[0]).data();
        assertEquals(20, data.primaryAttributes().value(PrimaryAttribute.values()[0]));
        // After twenty buys the cap refuses a 21st point, and this comes before the points check
        // because points are still left.
        assertEquals(AttributePurchaseService.Status.ATTRIBUTE_AT_CAP, AttributePurchaseService.purchase(data, PrimaryAttribute.values()[0]).status());
        // The cap counts per attribute, so the second attribute can still be bought from the same
        // data.
        assertEquals(AttributePurchaseService.Status.SUCCESS, AttributePurchaseService.purchase(data, PrimaryAttribute.values()[1]).status());
    }

    @Test
    void olderSaveOverTheBudgetLoadsRescaled() {
        // A schema 3 save with seven attributes at 20 holds 7 × 20 = 140 points, against 100
        // points spent.
        var save = JsonParser.parseString("{\"schema_version\":3,\"rpg_rank\":100,\"attribute_points_spent\":100,"
                + "\"primary_attributes\":{\"strength\":20,\"vitality\":20,\"dexterity\":20,\"agility\":20,"
                + "\"willpower\":20,\"intelligence\":20,\"luck\":20}}");
        // getOrThrow turns a decode error into an exception, which fails the test instead of
        // giving partial data.
        var data = PlayerProgressionData.CODEC.parse(JsonOps.INSTANCE, save).getOrThrow();
        // The 140 stored points are scaled down to 100 on load, which matches the 100 points
        // recorded as spent.
        assertEquals(100, data.primaryAttributes().totalPoints());
        assertEquals(100, data.spentAttributePoints());
    }
}
