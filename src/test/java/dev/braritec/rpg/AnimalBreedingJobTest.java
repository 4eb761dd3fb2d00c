/*
 * Checks what AnimalBreedingMixin does to a wolf breed through Animal.spawnChildFromBreeding: the pup
 * that joins the world gets a companion record and both parents spend their reserve, so breeding
 * them again is vetoed before any pup is made.
 */
package dev.braritec.rpg;

import dev.braritec.rpg.companion.CompanionAttachments;
import dev.braritec.rpg.companion.CompanionData;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class AnimalBreedingJobTest {

    /**
     * Builds one tamed parent owned by the given player and gives it a companion record with
     * addReserve applied four times. It is placed at 2590.5, 70, 4590.5, inside the box wolves()
     * searches.
     */
    private static Wolf parent(UUID owner) {
        var level = TestServer.host().server().overworld();
        Wolf wolf = new Wolf(EntityTypes.WOLF, level);
        wolf.setTame(true, false);
        CompanionData data = CompanionData.generated(owner, wolf.getUUID());
        for (int i = 0; i < 4; i++) data = data.addReserve();
        wolf.setAttached(CompanionAttachments.DATA, data);
        wolf.setPos(2590.5, 70, 4590.5);
        level.addFreshEntity(wolf);
        return wolf;
    }

    /**
     * The box spans x 2585 to 2596, y 65 to 75 and z 4585 to 4596 around the parents' spot, so it
     * finds both parents and any pup placed beside them.
     */
    private static List<Wolf> wolves() {
        return TestServer.host().server().overworld().getEntitiesOfClass(Wolf.class, new AABB(2585, 65, 4585, 2596, 75, 4596));
    }

    @Test
    void bredPupGetsRecordAndParentsSpendReserve() {
        var level = TestServer.host().server().overworld();
        UUID owner = UUID.randomUUID();
        Wolf first = parent(owner), second = parent(owner);
        try {
            first.spawnChildFromBreeding(level, second);
            // A pup is any wolf in the box other than the two parents.
            List<Wolf> pups = wolves().stream().filter(w -> w != first && w != second).toList();
            assertEquals(1, pups.size());
            assertNotNull(pups.getFirst().getAttached(CompanionAttachments.DATA));
            first.spawnChildFromBreeding(level, second);
            // Three wolves means the two parents plus the first pup, so the second call added
            // none.
            assertEquals(3, wolves().size());
        } finally {
            // Every wolf in the box is discarded, even if an assertion failed, so later runs at
            // this spot start empty.
            wolves().forEach(Wolf::discard);
        }
    }
}
