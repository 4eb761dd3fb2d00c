/*
 * Checks that a child bred from canonical parents (HornedSheep.getBreedOffspring, through vanilla's
 * spawnChildFromBreeding) keeps the no-progress tag of one parent (CanonicalProfiles.inheritExclusion)
 * and the summon binding of the other (CanonicalSummons.inherit), so it earns no progress either.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CanonicalInheritanceTest {
    private static HornedSheep sheep(ServerLevel level, double x) {
        HornedSheep sheep = (HornedSheep) BestiaryTypes.type(BestiaryKind.CANON_HORNED_SHEEP).create(level, EntitySpawnReason.BREEDING);
        sheep.setPos(x, 70, 5330.5);
        level.addFreshEntity(sheep);
        return sheep;
    }

    @Test
    void childOfAnExcludedParentKeepsItsExclusion() {
        ServerLevel level = TestServer.host().server().overworld();
        HornedSheep clone = sheep(level, 5330.5), summon = sheep(level, 5331.5);
        clone.addTag("forest_canonical_no_progress");
        summon.addTag("forest_canonical_bound_v1");
        summon.addTag("forest_canonical_until:" + (System.currentTimeMillis() + 30_000L));
        List<HornedSheep> children = List.of();
        try {
            clone.spawnChildFromBreeding(level, summon);
            children = level.getEntitiesOfClass(HornedSheep.class, new AABB(clone.blockPosition()).inflate(3),
                    sheep -> sheep != clone && sheep != summon);
            assertEquals(1, children.size());
            assertTrue(CanonicalProfiles.noProgress(children.getFirst()));
            assertTrue(CanonicalSummons.bound(children.getFirst()));
            assertTrue(CreativeMobContexts.progressExcluded(children.getFirst()));
        } finally {
            clone.discard();
            summon.discard();
            children.forEach(HornedSheep::discard);
            TestServer.run("tick 0");
        }
    }
}
