/*
 * Builds the block for one catalog ore variant by copying a vanilla ore's behaviour and then
 * setting hardness, blast resistance and the experience drop from the variant's family and
 * dimension.
 */
package dev.braritec.rpg.mineral;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.RedStoneOreBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

public final class DimensionOreBlocks {
	private DimensionOreBlocks() {
	}

	public static Block create(DimensionOreCatalog.Variant ore) {
		boolean ancientDebris = ore.family().equals("ancient_debris");
		Block source = ancientDebris ? Blocks.ANCIENT_DEBRIS : ore.family().equals("redstone") ? Blocks.REDSTONE_ORE : Blocks.IRON_ORE;
		// Ancient debris gets 30, star_iron 50, any other End ore 4.5 and the rest 3, so
		// end_coal_ore is 4.5 and nether_coal_ore is 3.
		float hardness = ancientDebris ? 30F : ore.family().equals("star_iron") ? 50F : ore.dimension().equals("end") ? 4.5F : 3F;
		// Blast resistance is 1200 for ancient debris and star_iron and 3 otherwise, and drops
		// require the correct tool.
		BlockBehaviour.Properties properties = BlockBehaviour.Properties.ofFullCopy(source)
				.setId(ResourceKey.create(Registries.BLOCK, Identifier.parse(ore.id())))
				.strength(hardness, ancientDebris || ore.family().equals("star_iron") ? 1200F : 3F)
				.requiresCorrectToolForDrops();
		// Redstone variants become RedStoneOreBlock and take no XP range here. Every other variant
		// drops experience drawn uniformly from minXp to maxXp, so nether_coal_ore gives 0 to 2.
		return ore.family().equals("redstone")
				? new RedStoneOreBlock(properties)
				: new DropExperienceBlock(UniformInt.of(ore.minXp(), ore.maxXp()), properties);
	}
}
