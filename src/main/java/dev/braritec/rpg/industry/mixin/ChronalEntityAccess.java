/*
 * Exposes ServerLevel's getEntities getter as forest$chronalEntities to callers that cast a
 * ServerLevel to this interface.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.LevelEntityGetter;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(ServerLevel.class)
public interface ChronalEntityAccess {
    @Invoker("getEntities") LevelEntityGetter<Entity> forest$chronalEntities();
}
