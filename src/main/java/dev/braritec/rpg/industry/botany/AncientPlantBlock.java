/*
 * A crop block whose growth and yield depend on BotanyEnvironment. It only grows, by random tick,
 * bonemeal or growCrops, when BotanyEnvironment.missing reports "ready". Otherwise that same
 * string is shown to the player as the translation key of what the plant lacks. A mature plant is
 * harvested by an empty-handed right click, which gives one item and drops it back to stage one.
 * Breaking a mature plant counts as a harvest in BotanyState too.
 */
package dev.braritec.rpg.industry.botany;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BonemealSource;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A four-stage ancient crop with a separate form property. */
public final class AncientPlantBlock extends CropBlock {
    /**
     * Stages run 0 to 3, stored under the property name "age".
     */
    public static final IntegerProperty STAGE = IntegerProperty.create("age", 0, 3);
    /**
     * Defaults to 0. This class never changes it, and every stage change keeps its current value.
     */
    public static final IntegerProperty FORM = IntegerProperty.create("form", 0, 2);
    public final AncientBotany.Species species;

    public AncientPlantBlock(AncientBotany.Species species, BlockBehaviour.Properties properties) {
        super(properties);
        this.species = species;
        registerDefaultState(defaultBlockState().setValue(STAGE, 0).setValue(FORM, 0));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STAGE, FORM);
    }

    @Override
    protected IntegerProperty getAgeProperty() { return STAGE; }

    @Override
    public int getMaxAge() { return 3; }

    @Override
    protected boolean mayPlaceOn(BlockState state, BlockGetter level, BlockPos pos) {
        return state.is(BlockTags.DIRT) || state.is(Blocks.GRASS_BLOCK) || state.is(Blocks.PODZOL)
            || state.is(Blocks.MYCELIUM) || state.is(Blocks.FARMLAND) || state.is(Blocks.MOSS_BLOCK);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        // The block needs a valid soil block directly below it, the same set that placement
        // accepts.
        return mayPlaceOn(level.getBlockState(pos.below()), level, pos.below());
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Height grows by four pixels per stage: 4 at stage 0, 16 at stage 3.
        return Block.box(2, 0, 2, 14, 4 + state.getValue(STAGE) * 4, 14);
    }

    @Override
    protected ItemLike getBaseSeedId() { return species.item(); }

    @Override
    protected void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Growth takes a 1-in-5 chance per random tick plus a "ready" environment, and moves one
        // stage at a time.
        if (!isMaxAge(state) && random.nextInt(5) == 0 && BotanyEnvironment.missing(level, pos, species).equals("ready")) {
            level.setBlock(pos, state.setValue(STAGE, getAge(state) + 1), Block.UPDATE_ALL);
        }
    }

    @Override
    public boolean isValidBonemealTarget(LevelReader level, BlockPos pos, BlockState state, BonemealSource source) {
        // Bonemeal is refused both on a mature plant and on one whose environment is not ready.
        return !isMaxAge(state) && BotanyEnvironment.missing(level, pos, species).equals("ready");
    }

    @Override
    public void performBonemeal(ServerLevel level, RandomSource random, BlockPos pos, BlockState state, BonemealSource source) {
        // Checks again before growing and advances exactly one stage, never a random jump.
        if (isValidBonemealTarget(level, pos, state, source)) level.setBlock(pos, state.setValue(STAGE, getAge(state) + 1), Block.UPDATE_ALL);
    }

    @Override
    public void growCrops(Level level, BlockPos pos, BlockState state) {
        if (level instanceof ServerLevel serverLevel && !isMaxAge(state)
            && BotanyEnvironment.missing(level, pos, species).equals("ready"))
            serverLevel.setBlock(pos, state.setValue(STAGE, getAge(state) + 1), Block.UPDATE_ALL);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            Player player, BlockHitResult hit) {
        // Anything held in the main hand passes the click on, so items keep their own use.
        if (!player.getMainHandItem().isEmpty()) return InteractionResult.PASS;
        if (player instanceof ServerPlayer serverPlayer) {
            // Refuses the interaction where BotanyInteractions does not allow this player at this
            // position.
            if (!BotanyInteractions.allowed(serverPlayer, pos)) return InteractionResult.FAIL;
            if (!isMaxAge(state)) {
                // The environment result doubles as a text key under botany.braritec_rpg, shown
                // on the action bar.
                serverPlayer.sendSystemMessage(AncientBotany.text(BotanyEnvironment.missing(level, pos, species)), true);
                return InteractionResult.SUCCESS;
            }
            BotanyState.harvest(serverPlayer, species);
            BotanyInteractions.give(serverPlayer, new ItemStack(species.item(), 1));
            // Harvesting by hand resets the plant to stage one.
            level.setBlock(pos, state.setValue(STAGE, 1), Block.UPDATE_ALL);
            return InteractionResult.SUCCESS;
        }
        // Client side reports success without changing anything; the server side does the work.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void playerDestroy(ServerLevel level, ServerPlayer player, BlockPos pos,
            BlockState state, BlockEntity be, ItemStack tool) {
        // Records the harvest before the normal break and drops run; immature plants record
        // nothing.
        if (isMaxAge(state)) BotanyState.harvest(player, species);
        super.playerDestroy(level, player, pos, state, be, tool);
    }
}
