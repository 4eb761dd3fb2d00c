// Stand-in for Minecraft's net.minecraft.world.level.block.StemBlock: a melon or pumpkin stem.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class StemBlock extends VegetationBlock {
    public static final MapCodec<StemBlock> CODEC = simpleCodec(StemBlock::new);
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    /**
     * Takes only properties, unlike Minecraft, whose stem also takes the keys of its fruit,
     * attached stem and seed.
     */
    public StemBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends StemBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(AGE);
    }
}
