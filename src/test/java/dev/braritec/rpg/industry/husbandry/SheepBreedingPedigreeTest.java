/*
 * Checks the lineage recorded at breeding (HusbandryAnimalMixin -> HusbandryService.birth) for the
 * game's sheep: two sheep fed wheat by the player fall in love and have a lamb in their tick (vanilla's
 * isFood, getBreedOffspring and spawnChildFromBreeding), whose pedigree names both parents.
 */
package dev.braritec.rpg.industry.husbandry;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
            } finally {
                player.level().getEntitiesOfClass(Sheep.class, around).forEach(Entity::discard);
            }
        });
    }
}
