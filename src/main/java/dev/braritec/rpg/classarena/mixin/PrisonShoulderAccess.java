/*
 * Exposes Player's removeEntitiesOnShoulder under a unique name, so other code can make a player
 * drop shoulder entities.
 */
package dev.braritec.rpg.classarena.mixin;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Player.class)
public interface PrisonShoulderAccess {
    @Invoker("removeEntitiesOnShoulder") void forestPrisonReleaseShoulders();
}
