/*
 * Removes dragons flagged by CreativeMobContexts.test from ServerLevel.getDragons, so every caller
 * of that method sees only the rest.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;

import dev.braritec.rpg.industry.forging.CreativeMobContexts;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(ServerLevel.class)
abstract class CanonicalDragonFightMixin {
    @ModifyReturnValue(method = "getDragons", at = @At("RETURN"))
    private List<? extends EnderDragon>
        forest$realFightOnly(List<? extends EnderDragon> dragons) {
        // This builds a new list. When every dragon is flagged, callers get an empty list.
        return dragons.stream()
            .filter(dragon -> !CreativeMobContexts.test(dragon))
            .toList();
    }
}
