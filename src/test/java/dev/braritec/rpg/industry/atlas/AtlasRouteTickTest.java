/*
 * Checks the held-atlas tick (AtlasExpedition.tick): points within 8 blocks are marked visited while
 * far ones stay unvisited, and a followed route whose current stop is reached advances to the next
 * stop with an "arrived" notice.
 */
package dev.braritec.rpg.industry.atlas;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.IndustryCatalog;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class AtlasRouteTickTest {
    @Test
    /* Near point visited, far point not; on the route near then far: "arrived" 1 of 2 and the far stop is next. */
    void tickMarksVisitedAndAdvancesRoute() {
        IndustryAdmission.at(1945, 3845, () -> {
            ServerPlayer player = TestServer.host().player();
            ItemStack atlas = new ItemStack(BuiltInRegistries.ITEM.getValue(IndustryCatalog.id("cartographers_atlas")));
            player.setItemInHand(InteractionHand.MAIN_HAND, atlas);
            assertTrue(AtlasExpedition.add(player, atlas, "minecraft:overworld", 1947, 70, 3845, false, "position", false));
            assertTrue(AtlasExpedition.add(player, atlas, "minecraft:overworld", 1985, 70, 3885, false, "position", false));
            AtlasJournal journal = AtlasJournal.read(atlas);
            List<String> ids = journal.points().stream().map(AtlasJournal.Point::id).toList();
            new AtlasJournal(journal.token(), journal.points(), ids, 0, true).store(atlas);
            AtlasExpedition.tick(player, atlas);
            AtlasJournal after = AtlasJournal.read(atlas);
            assertTrue(after.point(ids.get(0)).visited());
            assertFalse(after.point(ids.get(1)).visited());
            assertEquals(1, after.next());
            assertTrue(after.following());
            assertTrue(TestServer.run("tick 1").contains("arrived[1, 2]"));
        });
    }
}
