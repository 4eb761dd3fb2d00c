/*
 * Checks that End encounter mobs recorded as cancelled are discarded when they load in the End,
 * while untagged mobs and mobs loading in other dimensions are kept.
 */
package dev.braritec.rpg.endgame;

import dev.braritec.rpg.TestServer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.Level;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each case adds a zombie that is already recorded as cancelled and checks whether it survives
 * being added to a level.
 */
class EndCancelledEncounterTest {

    /**
     * The cancellation is recorded before addFreshEntity, so the check that runs when the mob
     * loads already sees it; the tag is optional so an untagged mob can be compared.
     */
    private static Zombie cancelled(net.minecraft.server.level.ServerLevel level, boolean tagged) {
        Zombie zombie = new Zombie(EntityTypes.ZOMBIE, level);
        zombie.setPos(1570, 70, 1570);
        if (tagged) zombie.addTag(EndChallengeRuntime.MOB_TAG);
        EndEncounterState.get(level.getServer()).cancel(zombie.getUUID());
        level.addFreshEntity(zombie);
        return zombie;
    }

    @Test
    void cancelledEncounterMobsAreDiscardedOnLoad() {
        var server = TestServer.host().server();
        // A tagged, cancelled mob in the End is removed as it is added.
        assertTrue(cancelled(server.getLevel(Level.END), true).isRemoved());
        Zombie untagged = cancelled(server.getLevel(Level.END), false);
        Zombie overworld = cancelled(server.overworld(), true);
        // The finally block discards the two kept zombies so they do not stay in the shared
        // levels.
        try {
            assertFalse(untagged.isRemoved());
            assertFalse(overworld.isRemoved());
        } finally {
            untagged.discard();
            overworld.discard();
        }
    }
}
