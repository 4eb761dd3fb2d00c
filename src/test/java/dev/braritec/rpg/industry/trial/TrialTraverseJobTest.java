/*
 * Checks a trial traverse in a generated trial chambers (TrialService.block, TrialMenu, TrialService.tick through
 * ServerPlayer.tick): the host's structure verb starts the chambers, whose rooms are the mod's trial_rooms templates;
 * in the traverse room a player who opens the desk with a sneaking book, starts the walking course and walks its
 * three checkpoints to the finish plate completes the traverse.
 */
package dev.braritec.rpg.industry.trial;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import org.junit.jupiter.api.Test;

class TrialTraverseJobTest {
    private static final Pattern BOX = Pattern.compile("\\((-?\\d+) (-?\\d+) (-?\\d+) to (-?\\d+) (-?\\d+) (-?\\d+)\\)");

    @Test
    void aTraverseIsFinishedInAGeneratedTrialChambers() {
        ServerLevel level = TestServer.host().server().overworld();
        IndustryAdmission.at(8000, 5200, () -> {
            String started = TestServer.run("structure minecraft:trial_chambers 8000 70 5200");
            Matcher box = BOX.matcher(started);
            assertTrue(box.find(), started);
            try {
                // The rooms lie three by three, 23 blocks apart, from the box's corner; the traverse is the one whose desk says so.
                BlockPos corner = new BlockPos(Integer.parseInt(box.group(1)), Integer.parseInt(box.group(2)), Integer.parseInt(box.group(3)));
                TrialRooms.Room traverse = null;
                for (int rx = 0; rx < 3 && traverse == null; rx++) for (int rz = 0; rz < 3 && traverse == null; rz++) {
                    TrialRooms.Room room = TrialRooms.find(level, corner.offset(rx * 23 + 5, 3, rz * 23 + 3));
                    if (room != null && room.kind() == 2) traverse = room;
                }
                assertNotNull(traverse, started);
                TestServer.run("hold minecraft:book");
                TestServer.run("move " + at(traverse.pos(5, 3, 5)));
                TestServer.run("sneak on");
                TestServer.run("use " + at(traverse.desk()));
                TestServer.run("sneak off");
                String out = TestServer.run("click 11");
                for (int[] step : new int[][] {{2, 5}, {2, 8}, {2, 12}, {2, 15}, {2, 19}, {2, 21}, {2, 22}, {5, 22}, {8, 22}}) {
                    TestServer.run("move " + at(traverse.pos(step[0], 3, step[1])));
                    out += TestServer.run("tick 1");
                }
                assertTrue(out.contains("chat: trialroom.braritec_rpg.checkpoint[3, 3]"), out);
                assertTrue(out.contains("chat: trialroom.braritec_rpg.complete"), out);
            } finally {
                TestServer.run("fill minecraft:air " + box.group(1) + " " + box.group(2) + " " + box.group(3) + " " + box.group(4) + " " + box.group(5) + " " + box.group(6));
                level.getChunk(8000 >> 4, 5200 >> 4).getAllStarts().remove(level.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                        .getValue(Identifier.withDefaultNamespace("trial_chambers")));
            }
        });
    }

    private static String at(BlockPos pos) {
        return pos.getX() + " " + pos.getY() + " " + pos.getZ();
    }
}
