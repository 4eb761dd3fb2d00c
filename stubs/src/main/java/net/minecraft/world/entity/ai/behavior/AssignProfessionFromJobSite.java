// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.AssignProfessionFromJobSite: the behaviour that gives a villager the profession of its job site.
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.ai.behavior.declarative.BehaviorBuilder;
import net.minecraft.world.entity.ai.behavior.declarative.Trigger;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.npc.villager.VillagerProfession;

public class AssignProfessionFromJobSite {
    /**
     * A villager that has come within 2 blocks of its potential job site makes it its job site (entity event 14, its happy
     * particles); an unemployed one then takes the profession whose job site that point of interest is.
     */
    public static Trigger<Villager> create() {
        return BehaviorBuilder.create(instance -> instance.apply(instance.present(MemoryModuleType.POTENTIAL_JOB_SITE), instance.registered(MemoryModuleType.JOB_SITE),
            (potential, job) -> (level, villager, gameTime) -> {
                GlobalPos site = instance.get(potential);
                if (!site.dimension().equals(level.dimension()) || !site.pos().closerToCenterThan(villager.position(), 2.0)) return false;
                villager.getBrain().eraseMemory(MemoryModuleType.POTENTIAL_JOB_SITE);
                job.set(site);
                level.broadcastEntityEvent(villager, (byte) 14);
                if (!villager.getVillagerData().profession().is(VillagerProfession.NONE)) return true;
                Holder<PoiType> poi = level.getPoiManager().getType(site.pos()).orElse(null);
                if (poi == null) return true;
                for (Holder.Reference<VillagerProfession> profession : BuiltInRegistries.VILLAGER_PROFESSION.listElements().toList()) {
                    if (!profession.value().heldJobSite().test(poi)) continue;
                    villager.setVillagerData(villager.getVillagerData().withProfession(profession));
                    break;
                }
                return true;
            }));
    }
}
