// Stand-in for Minecraft's net.minecraft.world.level.block.AbstractBedBlock: a bed.
package net.minecraft.world.level.block;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.attribute.BedRule;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public abstract class AbstractBedBlock extends Block {
    public static final EnumProperty<Direction> FACING = BlockStateProperties.HORIZONTAL_FACING;
    public static final EnumProperty<BedPart> PART = BlockStateProperties.BED_PART;
    public static final BooleanProperty OCCUPIED = BlockStateProperties.OCCUPIED;

    public AbstractBedBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(defaultBlockState().trySetValue(PART, BedPart.FOOT));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(FACING, PART, OCCUPIED);
    }

    public BedRule getBedRule(Level level, BlockPos pos) {
        boolean overworldLike = level.dimensionType() != null && level.dimensionType().hasSkyLight() && !level.dimensionType().hasCeiling();
        return overworldLike ? new BedRule(BedRule.Rule.WHEN_DARK, BedRule.Rule.ALWAYS, false) : new BedRule(BedRule.Rule.NEVER, BedRule.Rule.NEVER, true);
    }

    public static Optional<Vec3> findStandUpPosition(EntityType<?> type, LevelReader level, BlockPos pos, Direction direction, float yaw) {
        Direction side = direction.getClockWise();
        for (BlockPos at : new BlockPos[] {pos.relative(side), pos.relative(side.getOpposite()), pos.relative(direction.getOpposite()), pos.relative(direction), pos.above()}) {
            if (level.getBlockState(at.below()).blocksMotion() && !level.getBlockState(at).blocksMotion() && !level.getBlockState(at.above()).blocksMotion()) return Optional.of(Vec3.atBottomCenterOf(at));
        }
        return Optional.empty();
    }

    /** Used, the bed's head takes the player to sleep (or says why not); an occupied bed says so. */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (level.isClientSide()) return InteractionResult.SUCCESS_SERVER;
        if (state.getValue(PART) != BedPart.HEAD) {
            pos = pos.relative(state.getValue(FACING));
            state = level.getBlockState(pos);
            if (!state.is(this)) return InteractionResult.CONSUME;
        }
        // An occupied bed only shows this message here, while the game's bed first tries to wake a
        // villager sleeping in it.
        if (state.getValue(OCCUPIED)) {
            player.displayClientMessage(net.minecraft.network.chat.Component.translatable("block.minecraft.bed.occupied"), true);
            return InteractionResult.SUCCESS_SERVER;
        }
        // Nothing here makes the bed explode, even where getBedRule marks the dimension as
        // exploding; the game's bed explodes when used in the Nether or the End.
        player.startSleepInBed(pos).left().ifPresent(problem -> {
            if (problem.message() != null) player.displayClientMessage(problem.message(), true);
        });
        return InteractionResult.SUCCESS_SERVER;
    }
}
