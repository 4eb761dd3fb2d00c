/*
 * Looks up the block registered under BestiaryTypes.id for "conjured_pillar" in the built-in block
 * registry.
 */
package dev.braritec.rpg.creature.bestiary;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

public final class BestiaryContent {
	private BestiaryContent() {}
	public static Block pillar() {
		return BuiltInRegistries.BLOCK.getValue(BestiaryTypes.id("conjured_pillar"));
	}
}
