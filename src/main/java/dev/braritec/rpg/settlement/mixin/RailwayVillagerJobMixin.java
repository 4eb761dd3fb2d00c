/*
 * Guards the vanilla step that turns a villager's potential job site into its job. A site that is
 * not a GlobalPos or is in another dimension is left to vanilla. If the site's chunk is unloaded,
 * railway villagers are refused. On a loaded railway desk that RailwayVillager.mayUse rejects, the
 * POI is released and the villager's memories of it are erased before refusing.
 */
package dev.braritec.rpg.settlement.mixin;

import dev.braritec.rpg.industry.rail.RailwayVillager;

import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.AssignProfessionFromJobSite;
import net.minecraft.world.entity.ai.behavior.declarative.BehaviorBuilder;
import net.minecraft.world.entity.ai.behavior.declarative.MemoryAccessor;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(AssignProfessionFromJobSite.class)
abstract class RailwayVillagerJobMixin {
	/**
	 * The target is a synthetic lambda named by its generated name, so this parameter list must
	 * match the lambda's captured and declared arguments exactly.
	 */
	@Inject(method = "lambda$create$2", at = @At("HEAD"), cancellable = true)
	private static void forest$authorizedRailJob(BehaviorBuilder.Instance instance,
			MemoryAccessor potential, MemoryAccessor job, ServerLevel level,
			Villager villager, long tick, CallbackInfoReturnable<Boolean> result) {
		Object observed = instance.get(potential);
		if (!(observed instanceof GlobalPos station) || !station.dimension().equals(level.dimension()))
			return;
		// Station chunk not loaded: railway villagers are refused the job for now.
		if (!level.hasChunkAt(station.pos())) {
			if (RailwayVillager.railway(villager))
				result.setReturnValue(false);
			return;
		}
		if (level.getBlockState(station.pos()).is(RailwayVillager.desk())
				&& !RailwayVillager.mayUse(villager, station)) {
			// The POI is released only if it is a railway POI, and the debug synchronizer is
			// updated only when the release succeeds.
			if (level.getPoiManager().getType(station.pos()).filter(type -> type.is(RailwayVillager.POI))
					.isPresent() && level.getPoiManager().release(station.pos()))
				level.debugSynchronizers().updatePoi(station.pos());
			// The potential site, and a job site equal to the station, are both erased so neither
			// memory still points at the refused desk.
			villager.getBrain().eraseMemory(MemoryModuleType.POTENTIAL_JOB_SITE);
			if (villager.getBrain().getMemory(MemoryModuleType.JOB_SITE)
					.filter(station::equals).isPresent())
				villager.getBrain().eraseMemory(MemoryModuleType.JOB_SITE);
			result.setReturnValue(false);
		}
	}
}
