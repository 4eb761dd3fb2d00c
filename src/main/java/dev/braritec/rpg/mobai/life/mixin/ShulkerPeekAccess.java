/*
 * Invoker interface that exposes Shulker's setRawPeekAmount as forest$peek for code outside the
 * class.
 */
package dev.braritec.rpg.mobai.life.mixin;

import net.minecraft.world.entity.monster.Shulker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Shulker.class)
public interface ShulkerPeekAccess {
    @Invoker("setRawPeekAmount") void forest$peek(int amount);
}
