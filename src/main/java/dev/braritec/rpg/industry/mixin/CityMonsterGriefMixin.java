/*
 * Hooks the start of Level.destroyBlock and, when the destroying entity is a Monster in a city
 * level, returns false without running vanilla, so the block is neither removed nor dropped.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.city.CityProtection;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Stops monsters from destroying blocks in city levels.
 *
 * <p>If the source of the destruction is a {@link Monster} and the level is a
 * city, the destruction is cancelled.
 */
@Mixin(Level.class)
abstract class CityMonsterGriefMixin {
    @Inject(method = "destroyBlock", at = @At("HEAD"), cancellable = true)
    private void forest$protectConstruction(BlockPos pos, boolean drops, Entity source,
            int recursion, CallbackInfoReturnable<Boolean> ci) {
        // The cast through Object reaches the target Level. A null source fails the instanceof
        // test, so sourceless, non-monster and non-city destruction all fall through to vanilla.
        if (source instanceof Monster && CityProtection.city((Level) (Object) this))
            ci.setReturnValue(false);
    }
}
