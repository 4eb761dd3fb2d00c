/*
 * A small plant block with three ages that grows only while its variety's habitat reports ready.
 * Random ticks, bone meal and CultivationService's products all go through ready, which requires
 * age below 2 and GardenEnvironment returning ready; each step raises AGE by one. Log varieties
 * ignore the ground beneath them and have a low solid box. Flower varieties need dirt, farmland or
 * moss below and have no collision. An empty-handed use hands harvesting to GardenService on the
 * server.
 */
package dev.braritec.rpg.industry.botany;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.VegetationBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class GardenBlock extends VegetationBlock implements BonemealableBlock {
	public static final IntegerProperty AGE=IntegerProperty.create("age",0,2); public static final IntegerProperty FORM=IntegerProperty.create("form",0,2); public final GardenCatalog.Variety variety;
	public GardenBlock(GardenCatalog.Variety variety,BlockBehaviour.Properties properties){super(properties);this.variety=variety;registerDefaultState(defaultBlockState().setValue(AGE,0).setValue(FORM,0));}
	/**
	 * The block type is stored as its variety's index; decoding builds that variety's block through GardenCatalog.
	 */
	public static final MapCodec<GardenBlock> CODEC=Codec.intRange(0,GardenCatalog.ALL.size()-1).fieldOf("variety").xmap(index->GardenCatalog.create(GardenCatalog.ALL.get(index)),block->block.variety.index());
	@Override protected MapCodec<GardenBlock> codec(){return CODEC;}
	@Override protected void createBlockStateDefinition(StateDefinition.Builder<Block,BlockState>builder){builder.add(AGE,FORM);}
	@Override protected boolean mayPlaceOn(BlockState state,BlockGetter level,BlockPos pos){return state.is(BlockTags.DIRT)||state.is(Blocks.FARMLAND)||state.is(Blocks.MOSS_BLOCK);}
	/**
	 * Log varieties survive anywhere. Others check the block below against mayPlaceOn.
	 */
	@Override protected boolean canSurvive(BlockState state,LevelReader level,BlockPos pos){return variety.log()||mayPlaceOn(level.getBlockState(pos.below()),level,pos.below());}
	/**
	 * Flower height follows age: 5 at age 0 and 9 at age 1. At age 2 it is full height 16, unless
	 * FORM is 2, which keeps it at 5.
	 */
	@Override protected VoxelShape getShape(BlockState state,BlockGetter level,BlockPos pos,CollisionContext context){return variety.log()?Block.box(0,0,2,16,14,14):Block.box(1,0,1,15,state.getValue(AGE)<2?5+state.getValue(AGE)*4:state.getValue(FORM)==2?5:16,15);} 
	@Override protected VoxelShape getCollisionShape(BlockState state,BlockGetter level,BlockPos pos,CollisionContext context){return variety.log()?Block.box(0,0,3,16,8,13):Shapes.empty();}
	/**
	 * A 1 in 5 roll comes before ready, so an eligible plant grows on about a fifth of its random
	 * ticks.
	 */
	@Override protected void randomTick(BlockState state,ServerLevel level,BlockPos pos,RandomSource random){if(random.nextInt(5)==0&&ready(level,pos,state))grow(level,pos,state);} 
	public boolean ready(LevelReader level,BlockPos pos,BlockState state){return state.getValue(AGE)<2&&GardenEnvironment.missing(level,pos,variety.habitat()).equals("ready");}
	private void grow(ServerLevel level,BlockPos pos,BlockState state){level.setBlockAndUpdate(pos,state.setValue(AGE,state.getValue(AGE)+1));}
	/**
	 * All three bone meal hooks re-check ready, so bone meal never pushes past age 2 or grows a
	 * plant outside its habitat.
	 */
	@Override public boolean isValidBonemealTarget(LevelReader level,BlockPos pos,BlockState state,BonemealSource source){return ready(level,pos,state);} @Override public boolean isBonemealSuccess(Level level,RandomSource random,BlockPos pos,BlockState state,BonemealSource source){return ready(level,pos,state);} @Override public void performBonemeal(ServerLevel level,RandomSource random,BlockPos pos,BlockState state,BonemealSource source){if(ready(level,pos,state))grow(level,pos,state);} 
	/**
	 * Any held item makes this pass, leaving item use to other handlers. The client always answers
	 * SUCCESS, while the server answers whether harvest succeeded.
	 */
	@Override protected InteractionResult useWithoutItem(BlockState state,Level level,BlockPos pos,Player player,BlockHitResult hit){if(!player.getMainHandItem().isEmpty())return InteractionResult.PASS;return player instanceof ServerPlayer server?GardenService.harvest(server,pos,state)?InteractionResult.SUCCESS:InteractionResult.FAIL:InteractionResult.SUCCESS;}
}
