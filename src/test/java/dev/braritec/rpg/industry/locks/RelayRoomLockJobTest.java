/*
 * Checks the relay room's lock in a generated trial chambers (LockpickItem.useOn -> AdventureLocks.begin, work on the
 * use ticks, the commit and the opening in AdventureLocks.tick): the host's structure verb starts the chambers, and a
 * player holding the adventure lockpick, looking at the iron door of the relay room's archive, picks it open.
 */
package dev.braritec.rpg.industry.locks;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import dev.braritec.rpg.industry.trial.TrialRooms;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.DoorBlock;
import org.junit.jupiter.api.Test;

class RelayRoomLockJobTest {
    private static final Pattern BOX = Pattern.compile("\\((-?\\d+) (-?\\d+) (-?\\d+) to (-?\\d+) (-?\\d+) (-?\\d+)\\)");

    @Test
    void aLockpickOpensAGeneratedRelayRoomsDoor() {
        ServerLevel level = TestServer.host().server().overworld();
        IndustryAdmission.at(8200, 5200, () -> {
            String started = TestServer.run("structure minecraft:trial_chambers 8200 70 5200");
            Matcher box = BOX.matcher(started);
            assertTrue(box.find(), started);
            try {
                // The rooms lie three by three, 23 blocks apart, from the box's corner; the relay is the one whose desk says so.
                BlockPos corner = new BlockPos(Integer.parseInt(box.group(1)), Integer.parseInt(box.group(2)), Integer.parseInt(box.group(3)));
                TrialRooms.Room relay = null;
                for (int rx = 0; rx < 3 && relay == null; rx++) for (int rz = 0; rz < 3 && relay == null; rz++) {
                    TrialRooms.Room room = TrialRooms.find(level, corner.offset(rx * 23 + 5, 3, rz * 23 + 3));
                    if (room != null && room.kind() == 0) relay = room;
                }
                assertNotNull(relay, started);
                BlockPos door = relay.pos(3, 3, 16);
                TestServer.run("hold braritec_rpg:adventure_lockpick");
                // Two blocks east of the door, looking west at it.
                TestServer.run("move " + at(relay.pos(5, 3, 16)));
                TestServer.run("look 0 90");
                String out = TestServer.run("use " + at(door)) + TestServer.run("tick 80");
                // The opening is committed through the economy journal, whose write ends on its own thread.
                for (long until = System.currentTimeMillis() + 10_000; !out.contains("lockpicking.braritec_rpg.opened") && System.currentTimeMillis() < until; )
                    out += TestServer.run("tick 1");
                assertTrue(out.contains("actionbar: lockpicking.braritec_rpg.opened"), out);
                assertTrue(level.getBlockState(door).getValue(DoorBlock.OPEN), out);
            } finally {
                TestServer.run("fill minecraft:air " + box.group(1) + " " + box.group(2) + " " + box.group(3) + " " + box.group(4) + " " + box.group(5) + " " + box.group(6));
                level.getChunk(8200 >> 4, 5200 >> 4).getAllStarts().remove(level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                        .getValue(Identifier.withDefaultNamespace("trial_chambers")));
            }
        });
    }

    private static String at(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }
}
