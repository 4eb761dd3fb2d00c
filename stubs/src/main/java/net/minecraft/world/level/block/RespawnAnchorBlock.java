// Stand-in for Minecraft's net.minecraft.world.level.block.RespawnAnchorBlock: the respawn anchor.
package net.minecraft.world.level.block;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.Vec3;

public class RespawnAnchorBlock extends Block {
    public static final IntegerProperty CHARGE = BlockStateProperties.RESPAWN_ANCHOR_CHARGES;

    public RespawnAnchorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(CHARGE);
    }

    /**
     * This stub ties this to the dimension having a ceiling; Minecraft reads a separate dimension
     * setting for whether respawn anchors work.
     */
    public static boolean canSetSpawn(ServerLevel level, BlockPos pos) {
        return level.dimensionType() != null && level.dimensionType().hasCeiling();
    }

    /**
     * Only the four side neighbours, level and one up, are tried here; Minecraft also tries
     * diagonal spots and checks the entity's collision box.
     */
    public static Optional<Vec3> findStandUpPosition(EntityType<?> type, LevelReader level, BlockPos pos) {
        for (int dy = 0; dy <= 1; dy++) {
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                BlockPos at = pos.relative(direction).above(dy);
                if (level.getBlockState(at.below()).blocksMotion() && !level.getBlockState(at).blocksMotion() && !level.getBlockState(at.above()).blocksMotion()) return Optional.of(Vec3.atBottomCenterOf(at));
            }
        }
        return Optional.empty();
    }
}
