/*
 * Checks what AnimalBreedingMixin commits after a wolf pup spawns (CompanionBreedingService.commitAfterSpawn):
 * a pup in the world gets a companion record and both parents spend their reserve; a pup that never
 * joined the world gets nothing.
 */
package dev.braritec.rpg;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.companion.CompanionAttachments;
import dev.braritec.rpg.companion.CompanionBreedingService;
import dev.braritec.rpg.companion.CompanionData;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.wolf.Wolf;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AnimalBreedingJobTest {

    private static Wolf wolf(UUID owner) {
        Wolf wolf = new Wolf(EntityTypes.WOLF, TestServer.host().server().overworld());
        wolf.setTame(true, false);
        CompanionData data = CompanionData.generated(owner, wolf.getUUID());
        for (int i = 0; i < 4; i++) data = data.addReserve();
        wolf.setAttached(CompanionAttachments.DATA, data);
        return wolf;
    }

    @Test
    void spawnedPupGetsRecordAndParentsSpendReserve() {
        var level = TestServer.host().server().overworld();
        UUID owner = UUID.randomUUID();
        Wolf first = wolf(owner), second = wolf(owner);
        Wolf stray = new Wolf(EntityTypes.WOLF, level);
        CompanionBreedingService.commitAfterSpawn(level, first, second, stray);
        assertNull(stray.getAttached(CompanionAttachments.DATA));
        assertTrue(CompanionBreedingService.allows(first, second));
        Wolf pup = new Wolf(EntityTypes.WOLF, level);
        pup.setPos(2590.5, 70, 4590.5);
        level.addFreshEntity(pup);
        try {
            CompanionBreedingService.commitAfterSpawn(level, first, second, pup);
            assertNotNull(pup.getAttached(CompanionAttachments.DATA));
            assertFalse(CompanionBreedingService.allows(first, second));
        } finally {
            pup.discard();
        }
    }
}
