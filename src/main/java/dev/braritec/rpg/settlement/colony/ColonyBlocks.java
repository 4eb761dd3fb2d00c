/*
 * Turns block states into text of the form "registry id[name=value,...]" and back, and turns a
 * position into its packed long as a decimal string. Property pairs are sorted, so equal states
 * always give equal text. decode returns air for any input it cannot read instead of throwing.
 */
package dev.braritec.rpg.settlement.colony;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class ColonyBlocks {
	private ColonyBlocks() {}

	public static String encode(BlockState state) {
		var properties = state.getValues().map(value -> value.property().getName() + "=" + value(value.property(), value.value())).sorted().toList();
		return BuiltInRegistries.BLOCK.getKey(state.getBlock()) + "[" + String.join(",", properties) + "]";
	}

	/**
	 * The cast is unchecked: value must belong to the given property's type.
	 */
	private static <T extends Comparable<T>> String value(Property<T> property, Comparable<?> value) { return property.getName((T) value); }

	public static BlockState decode(String value) {
		try {
			int start = value.indexOf('[');
			// Text longer than 512 characters, with no '[', or not ending in ']' decodes to air.
			if (value.length() > 512 || start < 0 || !value.endsWith("]")) return Blocks.AIR.defaultBlockState();
			var block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(value.substring(0, start)));
			BlockState state = block.defaultBlockState();
			String properties = value.substring(start + 1, value.length() - 1);
			if (properties.isEmpty()) return state;
			for (String item : properties.split(",")) {
				String[] parts = item.split("=", 2);
				var property = block.getStateDefinition().getProperty(parts[0]);
				// An unknown property name or a pair without '=' gives air, not a half-built
				// state.
				if (property == null || parts.length != 2) return Blocks.AIR.defaultBlockState();
				state = assign(state, property, parts[1]);
			}
			return state;
		} catch (RuntimeException exception) {
			return Blocks.AIR.defaultBlockState();
		}
	}

	private static <T extends Comparable<T>> BlockState assign(BlockState state, Property<T> property, String value) {
		return state.setValue(property, property.getValue(value).orElseThrow());
	}

	public static String coordinate(BlockPos position) { return Long.toString(position.asLong()); }
}
