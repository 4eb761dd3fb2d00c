/*
 * Names and builds the electric device blocks. Each short name maps to the id
 * "braritec_rpg:electric_<name>". create builds blocks from copied copper properties, and
 * createType builds one block entity type shared by every block in BLOCKS. type() finds that type
 * again under the "device" id, so it must be registered there.
 */
package dev.braritec.rpg.industry.electric;

import java.util.HashSet;
import java.util.List;
import java.util.function.BiFunction;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;

public final class ElectricCatalog {
	public static final List<String> BLOCKS = List.of("battery_basic", "battery_reinforced", "battery_resonant",
			"water_generator", "wind_generator", "thermal_generator", "daylight_collector", "distributor",
			"rain_detector", "storm_detector", "lunar_detector", "millstone",
			"rune_turret", "spinning_wheel", "screw_press", "mooring_ballista", "siege_ram",
			"support_catapult");
	/**
	 * Mutable and read on each entity creation, so replacing it changes what new entities are
	 * built from.
	 */
	public static BiFunction<BlockPos, BlockState, ElectricBlockEntity> factory = ElectricBlockEntity::new;

	public static Identifier id(String name) {
		// Example: "millstone" becomes braritec_rpg:electric_millstone.
		return Identifier.fromNamespaceAndPath("braritec_rpg", "electric_" + name);
	}

	public static Block block(String name) {
		// Only works after the block with this id has been registered.
		return BuiltInRegistries.BLOCK.getValue(id(name));
	}

	public static Item item(String name) {
		return BuiltInRegistries.ITEM.getValue(id(name));
	}

	public static Item.Properties properties(String name) {
		return new Item.Properties().setId(ResourceKey.create(Registries.ITEM, id(name)));
	}

	public static Block create(String name) {
		// Copies an unweathering copper block's properties, then sets its own id, hardness 3 and
		// blast resistance 8, no occlusion, and pistons cannot move it.
		return new ElectricBlock(name,
				BlockBehaviour.Properties.ofFullCopy(Blocks.COPPER_BLOCK.weathering().unaffected())
						.setId(ResourceKey.create(Registries.BLOCK, id(name))).strength(3.0f, 8.0f)
						.noOcclusion().pushReaction(PushReaction.IMMOVEABLE));
	}

	public static BlockEntityType<ElectricBlockEntity> createType() {
		// The factory field is read on every creation so it can be swapped later.
		return new BlockEntityType<>((pos, state) -> factory.apply(pos, state),
				new HashSet<>(BLOCKS.stream().map(ElectricCatalog::block).toList()));
	}

	@SuppressWarnings("unchecked")
	public static BlockEntityType<ElectricBlockEntity> type() {
		// The unchecked cast holds only if the type registered under id("device") is the one
		// createType built.
		return (BlockEntityType<ElectricBlockEntity>) BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(id("device"));
	}

	private ElectricCatalog() {
	}
}
