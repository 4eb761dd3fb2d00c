/*
 * Checks challenge hazard rooms: which positions each hazard room exposes, and that entering a
 * room tells nearby participants its wave, type and risk.
 */
package dev.braritec.rpg.challenge;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.challenge.DungeonRunPlanner.Risk;
import dev.braritec.rpg.challenge.DungeonRunPlanner.Room;
import dev.braritec.rpg.challenge.DungeonRunPlanner.RoomType;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DungeonRoomRuntimeTest {

    @Test
    void hazardRoomsExposeTheirOwnShapes() {
        // The same offset gives opposite answers for the frosted floor and the spore cellar, which
        // shows each room type tests its own shape.
        Vec3 diagonal = new Vec3(2, 0, 2);
        assertTrue(DungeonRoomRuntime.exposed(RoomType.FROSTED_FLOOR, diagonal));
        assertFalse(DungeonRoomRuntime.exposed(RoomType.SPORE_CELLAR, diagonal));
        // At x 4.9 and y 1, z 0.5 is exposed in the arrow gallery but z 0.7 is not, so that room's
        // edge lies between the two values.
        assertTrue(DungeonRoomRuntime.exposed(RoomType.ARROW_GALLERY, new Vec3(4.9, 1, 0.5)));
        assertFalse(DungeonRoomRuntime.exposed(RoomType.ARROW_GALLERY, new Vec3(4.9, 1, 0.7)));
        // Raising the offset to y 2 takes it out of the frosted floor, so height counts as well as
        // horizontal distance.
        assertFalse(DungeonRoomRuntime.exposed(RoomType.FROSTED_FLOOR, new Vec3(0, 2, 0)));
        // The guard post exposes nothing, not even the zero offset.
        assertFalse(DungeonRoomRuntime.exposed(RoomType.GUARD_POST, Vec3.ZERO));
    }

    @Test
    void enteringARoomAnnouncesItToParticipants() {
        var player = TestServer.host().player();
        var level = player.level();
        // The core is placed three blocks east of the player, who is the only participant passed
        // in.
        var core = player.blockPosition().offset(3, 0, 0);
        DungeonRoomRuntime.enter(level, core, player.blockPosition(), List.of(player.getUUID()), new Room(2, RoomType.SPORE_CELLAR, Risk.HIGH), 4);
        String out = TestServer.run("tick 1");
        // For Room(2, SPORE_CELLAR, HIGH) with 4 waves, the action bar arguments are, in order,
        // the wave 2, the total 4, the room type key and the risk key.
        assertTrue(out.contains("actionbar: challenge.braritec_rpg.room[2, 4, challenge.braritec_rpg.room.spore_cellar, challenge.braritec_rpg.risk.high]"));
        assertTrue(out.contains("chat: purpose.braritec_rpg.room.spore_cellar"));
        // The longer overload is called with no participants, and the test reads no output from
        // this call.
        DungeonRoomRuntime.enter(level, core, player.blockPosition(), List.of(), new Room(3, RoomType.GUARD_POST, Risk.LOW), 4, false, 0, false);
    }
}
