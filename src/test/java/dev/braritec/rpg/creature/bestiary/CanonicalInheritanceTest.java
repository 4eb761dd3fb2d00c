/*
 * Checks that a child bred from canonical parents (two horned sheep fed wheat by the player fall in
 * love and breed in their tick: vanilla's spawnChildFromBreeding, HornedSheep.getBreedOffspring) keeps
 * the no-progress tag of one parent (CanonicalProfiles.inheritExclusion) and the summon binding of the
 * other (CanonicalSummons.inherit), so it earns no progress either.
 */
package dev.braritec.rpg.creature.bestiary;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.forging.CreativeMobContexts;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Breeds two horned sheep that carry different canonical tags and checks that their one child
 * inherits both. One parent gets the no-progress tag and the other gets the bound tag plus an
 * expiry. The player feeds each parent wheat through interactOn, then one host tick lets them
 * breed. The child is whichever horned sheep near the first parent is neither parent. The finally
 * block discards all three and restores the player's held item.
 */
class CanonicalInheritanceTest {
    /**
     * Created with the BREEDING spawn reason at y 70 and z 5330.5; only x differs between the two
     * parents.
     */
    private static HornedSheep sheep(ServerLevel level, double x) {
        HornedSheep sheep = (HornedSheep) BestiaryTypes.type(BestiaryKind.CANON_HORNED_SHEEP).create(level, EntitySpawnReason.BREEDING);
        sheep.setPos(x, 70, 5330.5);
        level.addFreshEntity(sheep);
        return sheep;
    }

    @Test
    void childOfAnExcludedParentKeepsItsExclusion() {
        ServerLevel level = TestServer.host().server().overworld();
        // The parents stand one block apart.
        HornedSheep clone = sheep(level, 5330.5), summon = sheep(level, 5331.5);
        clone.addTag("forest_canonical_no_progress");
        summon.addTag("forest_canonical_bound_v1");
        // The expiry is the current epoch milliseconds plus 30000, so the binding still holds 30
        // seconds later; for example, a clock at T gives "forest_canonical_until:" followed by
        // T+30000.
        summon.addTag("forest_canonical_until:" + (System.currentTimeMillis() + 30_000L));
        // Starts empty so the finally block can discard children even if the test fails before
        // they are found.
        List<HornedSheep> children = List.of();
        var player = TestServer.host().player();
        // Saved so the wheat stacks set below do not stay in the player's hand after the test.
        ItemStack held = player.getMainHandItem();
        try {
            for (HornedSheep parent : List.of(clone, summon)) {
                // A fresh wheat stack is set before each feed, so the second parent is fed even if
                // the first feed used up the stack.
                player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WHEAT));
                player.interactOn(parent, InteractionHand.MAIN_HAND, parent.position());
            }
            TestServer.run("tick 1");
            // The box spans 3 blocks around the first parent and leaves out both parents, so any
            // other horned sheep in it counts as a child.
            children = level.getEntitiesOfClass(HornedSheep.class, new AABB(clone.blockPosition()).inflate(3),
                    sheep -> sheep != clone && sheep != summon);
            assertEquals(1, children.size());
            assertTrue(CanonicalProfiles.noProgress(children.getFirst()));
            assertTrue(CanonicalSummons.bound(children.getFirst()));
            // The child is also excluded from progress as CreativeMobContexts judges it.
            assertTrue(CreativeMobContexts.progressExcluded(children.getFirst()));
        } finally {
            clone.discard();
            summon.discard();
            children.forEach(HornedSheep::discard);
            // Restores the stack saved before feeding.
            player.setItemInHand(InteractionHand.MAIN_HAND, held);
            TestServer.run("tick 0");
        }
    }
}
