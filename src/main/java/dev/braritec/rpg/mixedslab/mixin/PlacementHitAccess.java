/*
 * Exposes UseOnContext's private hitResult field through forest$hit, so the exact hit of a use can
 * be read.
 */
package dev.braritec.rpg.mixedslab.mixin;

import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(UseOnContext.class)
public interface PlacementHitAccess {
    @Accessor("hitResult")
    BlockHitResult forest$hit();
}
