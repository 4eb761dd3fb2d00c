// Stand-in for Minecraft's net.minecraft.world.level.block.NetherPortalBlock: the nether portal; an entity that may use portals and stands in it goes between the overworld and the Nether.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public class NetherPortalBlock extends Block implements Portal {
    public static final EnumProperty<Direction.Axis> AXIS = BlockStateProperties.HORIZONTAL_AXIS;

    public NetherPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(AXIS);
    }

    /** An entity in the portal that may use portals is marked for its portal step. */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean intersects) {
        if (level instanceof ServerLevel && entity.canUsePortal(false)) entity.setAsInsidePortal(this, pos);
    }

    /** From the overworld to the Nether, at the entity's place scaled by the two levels' scales; from the Nether back. */
    @Override
    public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        boolean toNether = !level.dimension().equals(Level.NETHER);
        ServerLevel target = level.getServer().getLevel(toNether ? Level.NETHER : Level.OVERWORLD);
        if (target == null) return null;
        double scale = DimensionType.getTeleportationScale(level.dimensionType(), target.dimensionType());
        WorldBorder border = target.getWorldBorder();
        BlockPos destination = border.clampToBounds(entity.getX() * scale, entity.getY(), entity.getZ() * scale);
        return getExitPortal(target, entity, pos, destination, toNether, border);
    }

    private TeleportTransition getExitPortal(ServerLevel level, Entity entity, BlockPos source, BlockPos target, boolean netherSource, WorldBorder border) {
        return new TeleportTransition(level, Vec3.atBottomCenterOf(target), entity.getDeltaMovement(), entity.getYRot(), entity.getXRot(), TeleportTransition.DO_NOTHING);
    }
}
