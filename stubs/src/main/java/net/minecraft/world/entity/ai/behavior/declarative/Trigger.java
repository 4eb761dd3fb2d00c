// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.declarative.Trigger: the step a declarative behaviour runs on an entity.
package net.minecraft.world.entity.ai.behavior.declarative;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;

@FunctionalInterface
public interface Trigger<E extends LivingEntity> {
    boolean trigger(ServerLevel level, E entity, long gameTime);
}
