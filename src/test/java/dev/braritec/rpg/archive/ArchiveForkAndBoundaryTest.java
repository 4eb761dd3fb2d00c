/*
 * Checks the archive's golem link and boundary: an unbound tuning fork used on a copper golem is
 * refused with a message, and stored boundaries must have ordered corners within the largest ring.
 */
package dev.braritec.rpg.archive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import dev.braritec.rpg.TestServer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

class ArchiveForkAndBoundaryTest {
    @Test
    void unboundForkCannotLinkAGolem() {
        var player = TestServer.host().player();
        var golem = EntityTypes.COPPER_GOLEM.create(TestServer.host().server().overworld(), EntitySpawnReason.SPAWN_ITEM_USE);
        golem.setPos(1020.5, 70, 3020.5);
        player.level().addFreshEntity(golem);
        try {
            // A freshly made fork has no custom data, so it is unbound.
            player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ResonanceArchiveContent.COPPER_TUNING_FORK));
            // The interaction goes through the player's connection, as a packet from the client
            // would.
            player.connection.handleInteract(ServerboundInteractPacket.createInteractionPacket(golem, false, InteractionHand.MAIN_HAND, golem.position()));
            // The refusal appears on the action bar in the output of the next tick.
            assertTrue(TestServer.run("tick 1").contains("actionbar: archive.braritec_rpg.fork.unbound"));
        } finally {
            golem.discard();
            player.getInventory().clearContent();
            TestServer.run("tick 0");
        }
    }

    @Test
    void boundaryContainsItsBoxAndLoadsOnlyValidRings() {
        // Corners are inclusive: x from 1030 to 1050 gives a width of 21 and z from 3030 to 3040 a
        // depth of 11.
        ArchiveBoundary ring = new ArchiveBoundary(new BlockPos(1030, 60, 3030), new BlockPos(1050, 67, 3040));
        assertEquals(21, ring.width());
        assertEquals(11, ring.depth());
        // The max corner itself is inside, one block past it is not, and null is simply outside
        // rather than an error.
        assertTrue(ring.contains(new BlockPos(1050, 67, 3030)));
        assertFalse(ring.contains(new BlockPos(1051, 67, 3030)));
        assertFalse(ring.contains(null));
        var encoded = ArchiveBoundary.CODEC.encodeStart(JsonOps.INSTANCE, ring).getOrThrow();
        // Encoding to JSON and parsing back must give an equal boundary.
        assertEquals(ring, ArchiveBoundary.CODEC.parse(JsonOps.INSTANCE, encoded).getOrThrow());
        // A min corner above the max on x fails to load.
        assertTrue(ArchiveBoundary.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"min\":[5,0,0],\"max\":[0,0,0]}")).isError());
        // Nine layers, from 0 to 8, fail to load, while the eight layers of the ring above, 60 to
        // 67, are accepted.
        assertTrue(ArchiveBoundary.CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString("{\"min\":[0,0,0],\"max\":[0,8,0]}")).isError());
    }
}
