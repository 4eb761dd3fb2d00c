/*
 * Plans and carries out colony farming: compostPlan and plan queue jobs through ColonyPlanner, and
 * compost and plant later perform one queued job each. Each performer checks the world again,
 * edits a copy of the town from ColonyCommit.copy, and passes that copy with its block changes to
 * ColonyCommit.begin. Composting pairs the "collect" and "seed" recipes, and field work uses the
 * "plant_field" job type. Both planners stop unless the charter lists "agriculture". Every
 * successful job leaves its work record in state "RETURN" carrying its new cargo.
 */
package dev.braritec.rpg.settlement.colony;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ComposterBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;

public final class ColonyAgriculture {
	private ColonyAgriculture() {}

	public static void compostPlan(ServerLevel world, ColonyTown town, ColonyConfig config, long now) {
		// Composting is planned only while the bone meal stock is below 8.
		if (!town.charter.activities().contains("agriculture") || town.count(Items.BONE_MEAL) >= 8) return;
		for (var position : ColonySurvey.get(world, town).sites("compost")) {
			// A site counts only if it is permitted, is registered under "station/" plus its
			// packed position, and still holds a composter.
			if (!ColonyRuntime.permitted(world, town, position, true) || !town.strings.containsKey("station/" + position.asLong()) || !(world.getBlockState(position).getBlock() instanceof ComposterBlock)) continue;
			int level = world.getBlockState(position).getValue(ComposterBlock.LEVEL);
			// The first site that needs work queues one job and returns, so each pass queues at
			// most one compost job. Both recipes use the key "compost/" plus the position.
			if (level == ComposterBlock.READY) { ColonyPlanner.enqueue(town, "compost", ColonyRuntime.depot(town), position, "collect", "compost/" + position.asLong(), 2, now, config); return; }
			// Seeds are fed only while more than 16 wheat seeds remain in stock, which leaves
			// seeds for planting.
			if (level < ComposterBlock.MAX_LEVEL && town.count(Items.WHEAT_SEEDS) > 16) { ColonyPlanner.enqueue(town, "compost", ColonyRuntime.depot(town), position, "seed", "compost/" + position.asLong(), 3, now, config); return; }
		}
	}

	public static boolean compost(ServerLevel world, ColonyTown town, ColonyWork work) {
		var position = work.target();
		var state = world.getBlockState(position);
		// Planning and execution happen at different times, so the composter, the permission and
		// the station record are checked again here. Returning false rejects the job.
		if (!(state.getBlock() instanceof ComposterBlock) || !ColonyRuntime.permitted(world, town, position, true) || !town.strings.containsKey("station/" + position.asLong())) return false;
		int level = state.getValue(ComposterBlock.LEVEL);
		// Changes go to the copy "next". The live town stays as it is until ColonyCommit.begin
		// applies the copy together with the block change.
		var next = ColonyCommit.copy(world, town);
		BlockState replacement;
		List<ItemStack> output;
		if (work.recipe().equals("collect")) {
			// Collecting needs empty cargo. It resets the level to 0 and yields one bone meal.
			if (level != ComposterBlock.READY || !work.cargo().isEmpty()) return false;
			replacement = state.setValue(ComposterBlock.LEVEL, 0);
			output = List.of(new ItemStack(Items.BONE_MEAL));
		} else {
			// Feeding accepts exactly one wheat seed, in a stack of count one.
			if (level >= ComposterBlock.MAX_LEVEL || work.cargo().size() != 1 || !work.cargo().getFirst().is(Items.WHEAT_SEEDS) || work.cargo().getFirst().getCount() != 1) return false;
			var compostable = work.cargo().getFirst().get(DataComponents.COMPOSTABLE);
			if (compostable == null) return false;
			// These loot parameters match a block interaction, so the item's compostable layers
			// provider can be rolled against this composter.
			var loot = new LootParams.Builder(world).withParameter(LootContextParams.BLOCK_STATE, state).withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(position)).create(LootContextParamSets.BLOCK_INTERACT);
			var context = new LootContext.Builder(loot).create(Optional.empty());
			// Example: level 5 with a roll of 1 gives 6. The clamp keeps the result within 0 to
			// MAX_LEVEL. A roll of 0 leaves the level unchanged, but the seed is still used up,
			// because the output is empty.
			replacement = state.setValue(ComposterBlock.LEVEL, Math.clamp(level + compostable.layers().get(context, 0), 0, ComposterBlock.MAX_LEVEL));
			output = List.of();
		}
		// The job's cargo becomes the output: one bone meal after collecting, nothing after
		// feeding.
		next.work.put(work.id(), work.cargo(output, work.tool()).state("RETURN", 0));
		return ColonyCommit.begin(world, town, next, List.of(new ColonyCommit.Change(position, state, replacement)));
	}

	public static void plan(ServerLevel world, ColonyTown town, ColonyConfig config, long now) {
		// The field target is four cells per resident, held between 16 and 96. Examples: 2
		// residents give 16, 10 give 40, and 30 give 96.
		int population = ColonyRuntime.residents(world, town).size(), cells = Math.min(96, Math.max(16, population * 4));
		// Only one "plant_field" job may be live at a time. Planning stops once field_cells
		// reaches the target.
		if (!town.charter.activities().contains("agriculture") || town.count(Items.WHEAT_SEEDS) < 1 || town.live().stream().anyMatch(work -> work.type().equals("plant_field")) || town.number("field_cells") >= cells) return;
		// Each water site is scanned in square rings of radius 1 to 4 at water height. The check
		// below keeps only the ring's border, so radius 1 gives 8 positions and radius 2 gives 16.
		for (var water : ColonySurvey.get(world, town).sites("water")) for (int radius = 1; radius <= 4; radius++) for (int x = -radius; x <= radius; x++) for (int z = -radius; z <= radius; z++) {
			if (Math.max(Math.abs(x), Math.abs(z)) != radius) continue;
			var soil = water.offset(x, 0, z);
			var target = soil.above();
			// Both the soil and the block above it must be permitted and not structural, and the
			// block above must be air.
			if (!ColonyRuntime.permitted(world, town, soil, true) || !ColonyRuntime.permitted(world, town, target, true) || ColonyRuntime.structural(town, soil) || ColonyRuntime.structural(town, target) || !world.getBlockState(target).isAir()) continue;
			BlockState state = world.getBlockState(soil);
			if (state.is(Blocks.DIRT) || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.FARMLAND)) {
				// The first fitting spot is queued and the method returns, so each pass adds at
				// most one field cell.
				ColonyPlanner.enqueue(town, "plant_field", ColonyRuntime.depot(town), target, "minecraft:wheat_seeds", "field/" + target.asLong(), 1, now, config);
				return;
			}
		}
	}

	public static boolean plant(ServerLevel world, ColonyTown town, Villager villager, ColonyWork work) {
		var position = work.target();
		var soil = position.below();
		// Planting needs a hoe as the tool and exactly one wheat seed as cargo.
		if (!ColonyRuntime.permitted(world, town, position, true) || !ColonyRuntime.permitted(world, town, soil, true) || !world.getBlockState(position).isAir() || ColonyRuntime.structural(town, position) || ColonyRuntime.structural(town, soil) || !work.tool().is(ItemTags.HOES) || work.cargo().size() != 1 || !work.cargo().getFirst().is(Items.WHEAT_SEEDS) || work.cargo().getFirst().getCount() != 1) return false;
		BlockState old = world.getBlockState(soil);
		if (!old.is(Blocks.DIRT) && !old.is(Blocks.GRASS_BLOCK) && !old.is(Blocks.FARMLAND)) return false;
		boolean irrigated = false;
		// Looks for water in a 9 by 9 square at soil height and skips unloaded chunks. The break
		// ends the inner loop, and the irrigated flag ends the outer one.
		for (int dx = -4; dx <= 4 && !irrigated; dx++) for (int dz = -4; dz <= 4; dz++) {
			var checked = soil.offset(dx, 0, dz);
			if (world.hasChunkAt(checked) && world.getFluidState(checked).is(FluidTags.WATER)) { irrigated = true; break; }
		}
		if (!irrigated) return false;
		var next = ColonyCommit.copy(world, town);
		// plan compares field_cells against its target. The "field/" entry records the crop
		// planted at this cell.
		next.numbers.merge("field_cells", 1L, Long::sum);
		next.strings.put("field/" + position.asLong(), "minecraft:wheat");
		// The seed is used up, and the hoe returns worn by ColonyExecution.wear.
		next.work.put(work.id(), work.cargo(List.of(), ColonyExecution.wear(work.tool())).state("RETURN", 0));
		// Both changes commit together: the soil becomes default farmland, even if it was farmland
		// already, and the air above becomes wheat.
		return ColonyCommit.begin(world, town, next, List.of(new ColonyCommit.Change(soil, old, Blocks.FARMLAND.defaultBlockState()), new ColonyCommit.Change(position, world.getBlockState(position), Blocks.WHEAT.defaultBlockState())));
	}
}
