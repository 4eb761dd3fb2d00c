// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.AssignProfessionFromJobSite: the behaviour that gives a villager the profession of its job site.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.GlobalPos;
import net.minecraft.world.entity.ai.behavior.declarative.BehaviorBuilder;
import net.minecraft.world.entity.ai.behavior.declarative.Trigger;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;

public class AssignProfessionFromJobSite {
    public static Trigger<Villager> create() {
        return BehaviorBuilder.create(instance -> instance.apply(instance.present(MemoryModuleType.POTENTIAL_JOB_SITE), instance.registered(MemoryModuleType.JOB_SITE),
            (potential, job) -> (level, villager, gameTime) -> {
                GlobalPos site = instance.get(potential);
                if (!site.dimension().equals(level.dimension())) return false;
                villager.getBrain().eraseMemory(MemoryModuleType.POTENTIAL_JOB_SITE);
                job.set(site);
                return true;
            }));
    }
}
