/*
 * Checks the wolf breeding rules: other animals breed freely, a wolf pair needs companion data,
 * the same owner and a full reserve in both wolves.
 */
package dev.braritec.rpg.companion;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.animal.cow.Cow;
import net.minecraft.world.entity.animal.wolf.Wolf;
import org.junit.jupiter.api.Test;

import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CompanionBreedingServiceTest {

    /**
     * The helper builds a tamed wolf whose companion data names the given owner and holds the
     * given reserve.
     */
    private static Wolf wolf(UUID owner, int reserve) {
        Wolf wolf = new Wolf(EntityTypes.WOLF, TestServer.host().server().overworld());
        wolf.setTame(true, false);
        // The data is generated for the owner and for this wolf's own id.
        CompanionData data = CompanionData.generated(owner, wolf.getUUID());
        // addReserve returns new data that is reassigned on each pass, so a reserve of 4 means
        // four additions.
        for (int i = 0; i < reserve; i++) data = data.addReserve();
        wolf.setAttached(CompanionAttachments.DATA, data);
        return wolf;
    }

    @Test
    void wolfPairsNeedOneOwnerAndFullReserves() {
        UUID owner = UUID.randomUUID();
        var level = TestServer.host().server().overworld();
        // Two cows are allowed, so other animals skip the companion checks.
        assertTrue(CompanionBreedingService.allows(new Cow(EntityTypes.COW, level), new Cow(EntityTypes.COW, level)));
        // Two wolves with reserve 4 and the same owner are allowed, so 4 counts as full here.
        assertTrue(CompanionBreedingService.allows(wolf(owner, 4), wolf(owner, 4)));
        // A single wolf at 3 is enough to refuse the pair.
        assertFalse(CompanionBreedingService.allows(wolf(owner, 4), wolf(owner, 3)));
        // Equal reserves do not help when the owners differ.
        assertFalse(CompanionBreedingService.allows(wolf(owner, 4), wolf(UUID.randomUUID(), 4)));
        // An untamed wolf with no companion data attached refuses the pair.
        assertFalse(CompanionBreedingService.allows(wolf(owner, 4), new Wolf(EntityTypes.WOLF, level)));
    }
}
