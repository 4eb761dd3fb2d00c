// Stand-in for Minecraft's net.minecraft.world.level.Explosion: an explosion's centre, power, sources and block rule.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public interface Explosion {
    BlockInteraction getBlockInteraction();

    Entity getDirectSourceEntity();

    LivingEntity getIndirectSourceEntity();

    float radius();

    Vec3 center();

    ServerLevel level();

    boolean canTriggerBlocks();

    boolean shouldAffectBlocklikeEntities();

    enum BlockInteraction { KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK }
}
