// Stand-in for Minecraft's net.minecraft.world.level.block.CropBlock: a crop with an age.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * Nothing here limits what the crop may stand on, while the game's crop needs farmland under it.
 */
public class CropBlock extends VegetationBlock implements BonemealableBlock {
    public static final MapCodec<CropBlock> CODEC = simpleCodec(CropBlock::new);
    public static final IntegerProperty AGE = BlockStateProperties.AGE_7;

    public CropBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends CropBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(AGE);
    }

    protected IntegerProperty getAgeProperty() {
        return AGE;
    }

    public int getMaxAge() {
        return 7;
    }

    public int getAge(BlockState state) {
        return state.getValue(getAgeProperty());
    }

    public BlockState getStateForAge(int age) {
        return defaultBlockState().setValue(getAgeProperty(), age);
    }

    public final boolean isMaxAge(BlockState state) {
        return getAge(state) >= getMaxAge();
    }

    protected ItemLike getBaseSeedId() {
        return this;
    }

    /** In enough light a crop short of its last age grows one age now and then, the sooner on farmland, wet farmland most. */
    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getRawBrightness(pos, 0) < 9 || isMaxAge(state)) return;
        float speed = getGrowthSpeed(level, pos);
        if (random.nextInt((int) (25.0F / speed) + 1) == 0) level.setBlock(pos, getStateForAge(getAge(state) + 1), Block.UPDATE_CLIENTS);
    }

    /** One, plus for the farmland under and around the crop: 1 dry or 3 wet under it, a quarter of that for each around it. */
    protected static float getGrowthSpeed(LevelReader level, BlockPos pos) {
        float speed = 1.0F;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                BlockState soil = level.getBlockState(pos.offset(dx, -1, dz));
                float part = 0.0F;
                if (soil.getBlock() instanceof FarmlandBlock) part = soil.getValue(FarmlandBlock.MOISTURE) > 0 ? 3.0F : 1.0F;
                speed += dx == 0 && dz == 0 ? part : part / 4.0F;
            }
        }
        // The game halves this speed when the same crop grows on both sides in a row or on a
        // diagonal; this stub never does.
        return speed;
    }

    public void growCrops(Level level, BlockPos pos, BlockState state) {
        // Bone meal in the game adds two to five ages at random, capped at the max; this stub adds
        // one.
        level.setBlock(pos, getStateForAge(Math.min(getMaxAge(), getAge(state) + 1)), Block.UPDATE_CLIENTS);
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state, BonemealSource source) {
        return !isMaxAge(state);
    }

    @Override
    public boolean isBonemealSuccess(Level level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        return true;
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        growCrops(level, pos, state);
    }
}
