// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.VillagerMakeLove: the behaviour that lets two villagers breed.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;

public class VillagerMakeLove {
    private boolean isBreedingPossible(Villager villager) {
        return !villager.isBaby() && villager.getBrain().getMemory(MemoryModuleType.BREED_TARGET).filter(mate -> mate instanceof Villager && !mate.isBaby()).isPresent();
    }
}
