/*
 * Checks livestock genetics on breeding: the newborn inherits averaged genes one step from its
 * parents' and gets its health and speed modifiers, parent cooldowns only shorten to the fertility
 * cooldown, and founder genes follow the animal's UUID.
 */
package dev.braritec.rpg.agriculture;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import java.util.UUID;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Strider;
import org.junit.jupiter.api.Test;

class LivestockGeneticsServiceTest {
    @Test
    void newbornInheritsNearAverageGenesAndParentsCooldownShortens() {
        var level = TestServer.host().server().overworld();
        var first = new Strider(EntityTypes.STRIDER, level);
        var second = new Strider(EntityTypes.STRIDER, level);
        var child = new Strider(EntityTypes.STRIDER, level);
        // getOrCreate gives both parents their genes before breeding, so the values the child is
        // compared with are fixed.
        var a = LivestockGeneticsAttachments.getOrCreate(first);
        var b = LivestockGeneticsAttachments.getOrCreate(second);
        LivestockGeneticsService.inherit(first, second, child);
        var genes = child.getAttached(LivestockGeneticsAttachments.DATA);
        assertEquals(1, genes.generation());
        // The child's vitality gene may differ by at most one from the floored average of the
        // parents' genes.
        assertTrue(Math.abs(genes.vitalityGene() - Math.floorDiv(a.vitalityGene() + b.vitalityGene(), 2)) <= 1);
        // Max health divided by the base value must equal 1 plus vitalityPercent, so that value is
        // a fraction: 0.1 would give a ratio of 1.1.
        assertEquals(1.0 + genes.vitalityPercent(), child.getMaxHealth() / child.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).getBaseValue(), 1e-4);
        // The first parent waits 6000 ticks, longer than either cooldown; the second waits 100,
        // shorter. Only the first is cut, to the shorter of the two parents' cooldowns, and the
        // second keeps its 100.
        first.setAge(6000);
        second.setAge(100);
        LivestockGeneticsService.applyBreedingCooldown(first, second);
        int cooldown = Math.min(a.breedingCooldownTicks(), b.breedingCooldownTicks());
        assertEquals(cooldown, first.getAge());
        assertEquals(100, second.getAge());
    }

    @Test
    void founderGenesFollowTheUuidWithinRange() {
        // A fixed UUID must give equal genes on every call, and the vitality gene stays within 0
        // to 20.
        UUID id = new UUID(1000L, 1100L);
        var genes = LivestockGeneticsData.generated(id);
        assertEquals(genes, LivestockGeneticsData.generated(id));
        assertTrue(genes.vitalityGene() >= 0 && genes.vitalityGene() <= 20);
        // With its three gene values at 20, the cooldown is 4800 ticks, and two such parents pass
        // on a vitality gene of at least 19.
        var max = new LivestockGeneticsData(1, 0, 20, 20, 20);
        assertEquals(4800, max.breedingCooldownTicks());
        assertTrue(LivestockGeneticsData.inherited(max, max, id).vitalityGene() >= 19);
    }
}
