// Stand-in for Minecraft's net.minecraft.world.level.block.EndPortalBlock: the end portal; an entity that may use portals and stands in it goes to the End's spawn platform, or from the End to the overworld's spawn.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.InsideBlockEffectApplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.EndPlatformFeature;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public class EndPortalBlock extends BaseEntityBlock implements Portal {
    public EndPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** An entity in the portal that may use portals is marked for its portal step; a player leaving the End is shown the credits. */
    @Override
    protected void entityInside(BlockState state, Level level, BlockPos pos, Entity entity, InsideBlockEffectApplier effects, boolean intersects) {
        if (!(level instanceof ServerLevel) || !entity.canUsePortal(false)) return;
        if (level.dimension().equals(Level.END) && entity instanceof ServerPlayer player) player.showEndCredits();
        entity.setAsInsidePortal(this, pos);
    }

    /** To the End: onto its obsidian platform under the spawn point, built first; from the End: to the overworld's spawn. */
    @Override
    public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        ResourceKey<Level> destination = level.dimension().equals(Level.END) ? Level.OVERWORLD : Level.END;
        ServerLevel target = level.getServer().getLevel(destination);
        if (target == null) return null;
        if (destination.equals(Level.END)) {
            EndPlatformFeature.createEndPlatform(target, ServerLevel.END_SPAWN_POINT.below(), true);
            return new TeleportTransition(target, Vec3.atBottomCenterOf(ServerLevel.END_SPAWN_POINT).subtract(0.0, 1.0, 0.0), Vec3.ZERO,
                    entity.getYRot(), entity.getXRot(), TeleportTransition.DO_NOTHING);
        }
        BlockPos arrival = target.getRespawnData() == null ? BlockPos.ZERO : target.getRespawnData().pos();
        return new TeleportTransition(target, Vec3.atBottomCenterOf(arrival), Vec3.ZERO, entity.getYRot(), entity.getXRot(), TeleportTransition.DO_NOTHING);
    }
}
