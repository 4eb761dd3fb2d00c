/*
 * Checks the journey advancements that ship: a run that earns a territory claim (a beacon whose beam
 * its tick raised) is granted journey/territory/claim on the milestone tick, told in chat, with no
 * missing-advancement error logged, and the
 * story tab lays the journey's ranked ladders on one lane under the credits.
 */
package dev.braritec.rpg.datapack;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DataPackAdvancementsTest {
    /**
     * Builds the id from the path, so "territory/claim" looks up
     * braritec_rpg:journey/territory/claim among the advancements the loaded packs provide.
     */
    private static AdvancementHolder journey(String path) {
        return DataPacks.loaded().getAdvancements().get(Identifier.fromNamespaceAndPath("braritec_rpg", "journey/" + path));
    }

    @Test
    void earningAClaimGrantsItsJourneyAdvancement() {
        var server = DataPacks.loaded();
        ServerPlayer player = TestServer.host().player();
        AdvancementHolder claim = journey("territory/claim");
        // Records every advancement the host player has already completed, so the cleanup at the
        // end revokes only what this run earned.
        List<AdvancementHolder> doneBefore = new ArrayList<>();
        for (AdvancementHolder holder : server.getAdvancements().getAllAdvancements())
            if (player.getAdvancements().getOrStartProgress(holder).isDone()) doneBefore.add(holder);
        // Earlier claims in the shared server may have earned it: this run starts without it.
        for (String criterion : claim.value().criteria()) player.getAdvancements().revoke(claim, criterion);
        assertFalse(player.getAdvancements().getOrStartProgress(claim).isDone());
        // Collects standard error, but only while the milestone tick runs (see the redirect
        // below), so the missing-advancement check reads that tick alone.
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        IndustryAdmission.at(2750, 3640, () -> {
            // Yaw 0 faces +Z, which is where the offset below puts the beacon: three blocks ahead
            // at eye height.
            player.setYRot(0);
            player.setXRot(0);
            BlockPos beacon = BlockPos.containing(player.getEyePosition()).offset(0, 0, 3);
            // A 3x3 layer of iron one block under the beacon is the smallest pyramid that lets a
            // beacon raise its beam.
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++)
                player.level().setBlock(beacon.offset(dx, -1, dz), Blocks.IRON_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
            player.level().setBlock(beacon, Blocks.BEACON.defaultBlockState(), Block.UPDATE_ALL);
            // One tick gives the beacon the chance to raise its beam before the claim, which needs
            // the raised beam.
            TestServer.run("tick 1");
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.EMERALD));
            PrintStream err = System.err;
            try {
                String claimed = TestServer.run("/faro reclamar");
                assertTrue(claimed.contains("claim.claimed"), claimed);
                // The redirect starts after the claim succeeds, so the log holds only what the 20
                // ticks that grant the advancement print.
                System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
                String told = TestServer.run("tick 20");
                // The grant is announced as an advancement task message carrying the player's name
                // and the title "Tierra propia".
                assertTrue(told.contains("chat: chat.type.advancement.task[" + player.getName().getString() + ", Tierra propia]"), told);
            } finally {
                System.setErr(err);
                // Abandons the claim even when an assertion fails, so later tests do not find this
                // territory still held.
                TestServer.run("/faro abandonar confirmar");
            }
        });
        assertTrue(player.getAdvancements().getOrStartProgress(claim).isDone());
        // "Falta el avance" is the missing-advancement error text; it must not appear in what was
        // captured during the milestone tick.
        assertFalse(log.toString(StandardCharsets.UTF_8).contains("Falta el avance"), log.toString(StandardCharsets.UTF_8));
        // Revokes every advancement that was not done before the run, which includes the claim
        // advancement and anything the claim earned along with it.
        for (AdvancementHolder holder : server.getAdvancements().getAllAdvancements()) {
            if (doneBefore.contains(holder)) continue;
            for (String criterion : holder.value().criteria()) player.getAdvancements().revoke(holder, criterion);
        }
        // The claim advancement was revoked at the start even if the player already had it, so it
        // is awarded again here in that case.
        if (doneBefore.contains(claim))
            for (String criterion : claim.value().criteria()) player.getAdvancements().award(claim, criterion);
        TestServer.run("tick 0");
    }

    @Test
    void theStoryTabLinesEachRankedLadderUpUnderTheCredits() {
        // The tree holds the layout positions that the advancement screen draws.
        var tree = DataPacks.loaded().getAdvancements().tree();
        AdvancementNode credits = tree.get(Identifier.parse("braritec_rpg:journey/credits"));
        // Walking up from credits must reach minecraft:story/root, so the journey advancements are
        // drawn in the vanilla story tab.
        assertEquals("minecraft:story/root", rootOf(credits).holder().id().toString());
        AdvancementNode rank10 = tree.get(Identifier.parse("braritec_rpg:journey/progression/rank_10"));
        AdvancementNode rank100 = tree.get(Identifier.parse("braritec_rpg:journey/progression/rank_100"));
        // Rank 10 and rank 100 share an x but sit at different y values, so the ladder lies on a
        // single lane.
        assertEquals(rank100.x(), rank10.x());
        assertTrue(rank10.y() != rank100.y());
    }

    /**
     * Follows parent links until a node has none; that parentless node is the root of the tab.
     */
    private static AdvancementNode rootOf(AdvancementNode node) {
        while (node.parent() != null) node = node.parent();
        return node;
    }
}
