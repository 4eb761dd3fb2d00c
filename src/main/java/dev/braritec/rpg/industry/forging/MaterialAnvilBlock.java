/*
 * The anvil station of a bench material. It is a vanilla anvil in every way (menu, falling,
 * placement facing) except how it wears: instead of turning into the chipped and damaged vanilla
 * blocks, it keeps its own block and counts wear in the DAMAGE property, 0 to 2. The anvil damage
 * mixin raises DAMAGE whenever vanilla would degrade an anvil and breaks the block past 2, so a
 * steel anvil stays a steel anvil until it is worn out.
 */
package dev.braritec.rpg.industry.forging;

import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class MaterialAnvilBlock extends AnvilBlock {
	/** Wear stage: 0 intact, 1 chipped, 2 damaged. */
	public static final IntegerProperty DAMAGE = IntegerProperty.create("damage", 0, 2);

	public MaterialAnvilBlock(BlockBehaviour.Properties properties) {
		super(properties);
		registerDefaultState(defaultBlockState().setValue(DAMAGE, 0));
	}

	@Override
	protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
		super.createBlockStateDefinition(builder);
		builder.add(DAMAGE);
	}
}
