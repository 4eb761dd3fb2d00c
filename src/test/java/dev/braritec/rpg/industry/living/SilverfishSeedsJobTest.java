/*
 * Checks the silverfish's distraction by seeds (SilverfishDistractionGoal, added by LivingSilverfishMixin) as a player
 * meets it: the player drops wheat seeds with the drop key (the dropped stack remembers its thrower, the owner the goal
 * asks the creature rules about) and steps back; a silverfish nearby goes for the seeds and eats one.
 */
package dev.braritec.rpg.industry.living;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.Test;

class SilverfishSeedsJobTest {
    @Test
    void aSilverfishEatsSeedsAPlayerDropped() {
        IndustryAdmission.at(7650, 7530, () -> {
            var level = TestServer.host().player().level();
            AABB area = new AABB(7640, 60, 7520, 7660, 80, 7540);
            try {
                for (String line : new String[] {"hold minecraft:wheat_seeds 4", "drop all", "move 7650 70 7526",
                        "summon minecraft:silverfish 7653 70 7530", "tick 120"}) TestServer.run(line);
                var seeds = level.getEntitiesOfClass(ItemEntity.class, area, item -> item.getItem().is(Items.WHEAT_SEEDS));
                assertEquals(1, seeds.size());
                assertEquals(3, seeds.getFirst().getItem().getCount());
            } finally {
                level.getEntitiesOfClass(Silverfish.class, area).forEach(Entity::discard);
                level.getEntitiesOfClass(ItemEntity.class, area).forEach(Entity::discard);
            }
        });
    }
}
