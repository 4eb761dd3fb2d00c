/*
 * Checks a stabled horse walking to its post (StableGoal's path, createPath(post, 0, 36)): the owner brushes its tamed
 * horse, assigns it a fence post with hay by it and sends it there from the stable menu; the horse goes round a hay bale
 * beside its straight way, with room for its whole width, and stands at the post's west stand.
 */
package dev.braritec.rpg.industry.stables;

import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.util.Arrays;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

class StablePostWalkJobTest {
    @Test
    void aStabledHorseWalksPastTheHayToItsPost() {
        IndustryAdmission.at(8800, 8800, () -> {
            var player = TestServer.host().player();
            String owner = Arrays.stream(UUIDUtil.uuidToIntArray(player.getUUID())).mapToObj(String::valueOf).collect(Collectors.joining(","));
            Horse horse = null;
            try {
                TestServer.run("fill minecraft:stone 8792 69 8793 8808 69 8803");
                TestServer.run("fill minecraft:air 8792 70 8793 8808 73 8803");
                TestServer.run("place minecraft:oak_fence 8805 70 8798");
                TestServer.run("place minecraft:hay_block 8802 70 8796");
                TestServer.run("place minecraft:hay_block 8799 70 8799");
                TestServer.run("summon minecraft:horse 8795 70 8798 {Tame:1b,Owner:[I;" + owner + "]}");
                horse = player.level().getEntitiesOfClass(Horse.class, new AABB(8795, 70, 8798, 8796, 71, 8799)).getFirst();
                TestServer.run("move 8798 70 8795");
                TestServer.run("hold minecraft:brush");
                TestServer.run("interact 8795 70 8798");
                TestServer.run("click 37");
                TestServer.run("move 8804 70 8802");
                assertTrue(TestServer.run("use 8805 70 8798").contains("chat: stables.braritec_rpg.assigned"));
                TestServer.run("interact 8795 70 8798");
                TestServer.run("click 29");
                TestServer.run("close");
                TestServer.run("tick 200");
                assertTrue(horse.distanceToSqr(Vec3.atBottomCenterOf(new BlockPos(8803, 70, 8798))) < 1, "horse at " + horse.position());
            } finally {
                if (horse != null) {
                    // The owner forgets the horse from its card in the menu, as it would.
                    TestServer.run("interact " + horse.getBlockX() + " 70 " + horse.getBlockZ());
                    TestServer.run("click 48");
                    horse.discard();
                }
                TestServer.run("fill minecraft:air 8792 70 8793 8808 73 8803");
            }
        });
    }
}
