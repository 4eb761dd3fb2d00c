/*
 * Checks the lineage recorded at breeding (HusbandryAnimalMixin -> HusbandryService.birth) for the
 * game's sheep: two sheep fed wheat by the player fall in love and have a lamb in their tick (vanilla's
 * isFood, getBreedOffspring and spawnChildFromBreeding), whose pedigree names both parents. The lamb stands where its
 * parent stood, so the parent is felled with an axe (which, not a sword, sweeps nothing) and the brush then reaches the lamb.
 */
package dev.braritec.rpg.industry.husbandry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.braritec.rpg.TestServer;
import dev.braritec.rpg.industry.IndustryAdmission;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.sheep.Sheep;
import org.junit.jupiter.api.Test;

class SheepBreedingPedigreeTest {
    @Test
    void twoSheepFedWheatHaveALambWithItsPedigree() {
        IndustryAdmission.at(15410, -15410, () -> {
            var player = TestServer.host().player();
            var around = player.getBoundingBox().inflate(6.0);
            try {
                for (String line : new String[] {"summon minecraft:sheep ~2 ~ ~", "summon minecraft:sheep ~3 ~ ~", "hold minecraft:wheat 2",
                        "interact ~2 ~ ~", "interact ~3 ~ ~", "tick 1"}) TestServer.run(line);
                List<Sheep> sheep = player.level().getEntitiesOfClass(Sheep.class, around);
                List<Sheep> lambs = sheep.stream().filter(Sheep::isBaby).toList();
                assertEquals(1, lambs.size());
                HusbandryData pedigree = HusbandryData.of(lambs.getFirst());
                assertEquals(sheep.stream().filter(parent -> !parent.isBaby()).map(Entity::getUUID).collect(Collectors.toSet()),
                        Set.of(pedigree.first, pedigree.second));
                assertEquals(1, pedigree.generation);
                for (String line : new String[] {"hold minecraft:iron_axe", "move ~ ~ ~", "tick 20", "attack ~2 ~ ~", "tick 20", "hold minecraft:brush"}) TestServer.run(line);
                String shown = TestServer.run("interact ~2 ~ ~");
                assertTrue(shown.contains("husbandry.braritec_rpg.pedigree[entity.minecraft.sheep, " + lambs.getFirst().getStringUUID().substring(0, 8) + ", 1]")
                        && shown.contains("husbandry.braritec_rpg.parent[2, "), shown);
            } finally {
                player.level().getEntities(player, around).forEach(Entity::discard);
            }
        });
    }
}
