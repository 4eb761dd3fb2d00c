// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.VillagerMakeLove: the behaviour that lets two villagers breed.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;

public class VillagerMakeLove {
    /**
     * A grown villager willing to breed (food enough for it) pairs with the nearest willing one within 8 blocks; where
     * breeding is possible the pair has a child beside them, eats the food it took and rests 6000 ticks before the next.
     */
    public void tick(ServerLevel level, Villager villager) {
        if (!villager.canBreed()) return;
        Villager mate = level.getEntitiesOfClass(Villager.class, villager.getBoundingBox().inflate(8.0), other -> other != villager && other.canBreed()).stream()
                .min(java.util.Comparator.comparingDouble(villager::distanceToSqr)).orElse(null);
        if (mate == null) return;
        villager.getBrain().setMemory(MemoryModuleType.BREED_TARGET, mate);
        boolean possible = isBreedingPossible(villager);
        villager.getBrain().eraseMemory(MemoryModuleType.BREED_TARGET);
        if (!possible) return;
        Villager child = villager.getBreedOffspring(level, mate);
        if (child == null) return;
        villager.eatAndDigestFood();
        mate.eatAndDigestFood();
        villager.setAge(6000);
        mate.setAge(6000);
        child.setAge(-24000);
        child.snapTo(villager.getX(), villager.getY(), villager.getZ(), 0.0F, 0.0F);
        level.addFreshEntity(child);
    }

    private boolean isBreedingPossible(Villager villager) {
        return !villager.isBaby() && villager.getBrain().getMemory(MemoryModuleType.BREED_TARGET).filter(mate -> mate instanceof Villager && !mate.isBaby()).isPresent();
    }
}
