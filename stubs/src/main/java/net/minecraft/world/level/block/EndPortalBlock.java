// Stand-in for Minecraft's net.minecraft.world.level.block.EndPortalBlock: the end portal.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.phys.Vec3;

public class EndPortalBlock extends BaseEntityBlock {
    public EndPortalBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    public TeleportTransition getPortalDestination(ServerLevel level, Entity entity, BlockPos pos) {
        ResourceKey<Level> destination = level.dimension().equals(Level.END) ? Level.OVERWORLD : Level.END;
        ServerLevel target = level.getServer().getLevel(destination);
        if (target == null) return null;
        BlockPos arrival = destination.equals(Level.END) ? ServerLevel.END_SPAWN_POINT : target.getRespawnData() == null ? BlockPos.ZERO : target.getRespawnData().pos();
        return new TeleportTransition(target, Vec3.atBottomCenterOf(arrival), Vec3.ZERO, entity.getYRot(), entity.getXRot(), TeleportTransition.DO_NOTHING);
    }
}
