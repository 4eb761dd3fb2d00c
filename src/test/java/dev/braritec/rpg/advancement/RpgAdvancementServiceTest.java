/*
 * Checks journey advancements: the milestone tick completes a rank ladder step once the player's RPG
 * rank reaches it, and showing the credits grants the credits step, with the personal challenges
 * judged only on the first viewing.
 */
package dev.braritec.rpg.advancement;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.progression.PlayerProgressionData;
import java.util.Optional;
import java.util.Set;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.DisplayInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import org.junit.jupiter.api.Test;

class RpgAdvancementServiceTest {
    private static AdvancementHolder journey(String path) {
        var manager = TestServer.host().server().getAdvancements();
        Identifier id = Identifier.fromNamespaceAndPath("braritec_rpg", "journey/" + path);
        if (manager.get(id) == null)
            manager.add(new AdvancementHolder(id, new Advancement(Optional.empty(),
                    Optional.of(new DisplayInfo(Component.literal(path), Component.empty())), Set.of("done"))));
        return manager.get(id);
    }

    private static boolean done(AdvancementHolder holder) {
        return TestServer.host().player().getAdvancements().getOrStartProgress(holder).isDone();
    }

    private static void reset(AdvancementHolder holder) {
        TestServer.host().player().getAdvancements().revoke(holder, "done");
    }

    @Test
    void rankMilestoneIsCompletedOnTheTick() {
        var player = TestServer.host().player();
        AdvancementHolder rank10 = journey("progression/rank_10"), rank25 = journey("progression/rank_25");
        PlayerProgressionData before = PlayerProgressionAttachments.getOrCreate(player);
        try {
            PlayerProgressionAttachments.update(player, p -> new PlayerProgressionData(p.schemaVersion(), 12,
                    p.availableAttributePoints(), p.spentAttributePoints(), p.primaryAttributes(), p.highestVanillaLevel(), p.freeBalanceRespec()));
            TestServer.run("tick 20");
            assertTrue(done(rank10));
            assertFalse(done(rank25));
        } finally {
            PlayerProgressionAttachments.update(player, ignored -> before);
            reset(rank10);
            TestServer.run("tick 0");
        }
    }

    @Test
    void creditsAreGrantedAndChallengesOnlyOnFirstViewing() {
        var player = TestServer.host().player();
        AdvancementHolder credits = journey("credits"), light = journey("personal/light_pack_credits");
        try {
            player.getInventory().clearContent();
            RpgAdvancementService.onCreditsShown(player, false);
            assertTrue(done(credits));
            assertFalse(done(light));
            RpgAdvancementService.onCreditsShown(player, true);
            assertTrue(done(light));
        } finally {
            reset(credits);
            reset(light);
            TestServer.run("tick 0");
        }
    }
}
