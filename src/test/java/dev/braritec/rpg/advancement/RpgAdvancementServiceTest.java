/*
 * Checks journey advancements: the milestone tick completes a rank ladder step once the player's RPG
 * rank reaches it, and leaving the End through its portal shows the credits, which grant the credits
 * step, with the personal challenges judged only on the first viewing.
 */
package dev.braritec.rpg.advancement;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

class RpgAdvancementServiceTest {
    /**
     * Looks up braritec_rpg:journey/<path>; if the server has no such advancement, it adds one
     * with a display and a single criterion named "done". The second get then returns whichever
     * advancement is registered.
     */
    private static AdvancementHolder journey(String path) {
        var manager = TestServer.host().server().getAdvancements();
        Identifier id = Identifier.fromNamespaceAndPath("braritec_rpg", "journey/" + path);
        if (manager.get(id) == null)
            manager.add(new AdvancementHolder(id, new Advancement(Optional.empty(),
                    Optional.of(new DisplayInfo(Component.literal(path), Component.empty())), Set.of("done"))));
        return manager.get(id);
    }

    /**
     * getOrStartProgress gives the test player's progress, starting a fresh record when none
     * exists.
     */
    private static boolean done(AdvancementHolder holder) {
        return TestServer.host().player().getAdvancements().getOrStartProgress(holder).isDone();
    }

    /**
     * Undoes an advancement by revoking each completed criterion; the names are copied into a list
     * first, so revoking begins only after the completed criteria have been read.
     */
    private static void reset(AdvancementHolder holder) {
        var advancements = TestServer.host().player().getAdvancements();
        List<String> completed = new ArrayList<>();
        advancements.getOrStartProgress(holder).getCompletedCriteria().forEach(completed::add);
        completed.forEach(criterion -> advancements.revoke(holder, criterion));
    }

    @Test
    void rankMilestoneIsCompletedOnTheTick() {
        var player = TestServer.host().player();
        AdvancementHolder rank10 = journey("progression/rank_10"), rank25 = journey("progression/rank_25");
        // Keeps the whole progression record so that the finally block can put it back unchanged.
        PlayerProgressionData before = PlayerProgressionAttachments.getOrCreate(player);
        try {
            // Rebuilds the record with 12 in the second field and every other field copied; 12 is
            // past the rank_10 step and short of rank_25.
            PlayerProgressionAttachments.update(player, p -> new PlayerProgressionData(p.schemaVersion(), 12,
                    p.availableAttributePoints(), p.spentAttributePoints(), p.primaryAttributes(), p.highestVanillaLevel(), p.freeBalanceRespec()));
            // Twenty ticks let the milestone tick run before the checks.
            TestServer.run("tick 20");
            assertTrue(done(rank10));
            assertFalse(done(rank25));
        } finally {
            // Restores the record and revokes rank_10, so later tests start from the old progress.
            PlayerProgressionAttachments.update(player, ignored -> before);
            reset(rank10);
            TestServer.run("tick 0");
        }
    }

    /** Into the End and out through its portal, which shows the credits; the portals placed are kept in the list. */
    private static void throughTheEnd(List<GlobalPos> portals) {
        // Two trips through an end portal: the first enters the End, and the second leaves it
        // through its portal, which shows the credits.
        for (int trip = 0; trip < 2; trip++) {
            var player = TestServer.host().player();
            // The spot one block east of the player is recorded in the current dimension before
            // the portal is placed at ~1 ~ ~, so the finally block can clear it.
            portals.add(GlobalPos.of(player.level().dimension(), player.blockPosition().east()));
            TestServer.run("place minecraft:end_portal ~1 ~ ~");
            TestServer.run("move ~1 ~ ~");
            TestServer.run("tick 1");
        }
    }

    @Test
    void creditsAreGrantedAndChallengesOnlyOnFirstViewing() {
        var player = TestServer.host().player();
        var server = TestServer.host().server();
        AdvancementHolder credits = journey("credits"), light = journey("personal/light_pack_credits");
        List<GlobalPos> portals = new ArrayList<>();
        IndustryAdmission.at(2460, 4230, () -> {
            try {
                player.getInventory().clearContent();
                throughTheEnd(portals);
                assertEquals(Level.OVERWORLD, player.level().dimension());
                assertTrue(done(credits));
                assertTrue(done(light));
                // Only the challenge is revoked, so the second viewing can show that credits stays
                // done while the challenge is not granted again.
                reset(light);
                throughTheEnd(portals);
                assertEquals(Level.OVERWORLD, player.level().dimension());
                assertTrue(done(credits));
                assertFalse(done(light));
            } finally {
                reset(credits);
                reset(light);
                // Clears seenCredits so that the next run of this test counts as a first viewing
                // again.
                player.seenCredits = false;
                // Clears the 5 by 2 by 5 box under the End spawn point, with x and z from -2 to 2
                // and y at -2 and -1, which is 50 blocks.
                for (BlockPos pos : BlockPos.betweenClosed(-2, -2, -2, 2, -1, 2))
                    server.getLevel(Level.END).setBlock(ServerLevel.END_SPAWN_POINT.offset(pos), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                // Each recorded portal is removed in the dimension it was placed in.
                for (GlobalPos portal : portals) server.getLevel(portal.dimension()).setBlock(portal.pos(), Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                TestServer.run("tick 0");
            }
        });
    }
}
