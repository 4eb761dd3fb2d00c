/*
 * The item a fishing hook brings in is handed to WorkFishingCatch.caught, with the angler, before
 * it enters the world, so a bound collection rune can steer the catch.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.industry.mastery.WorkFishingCatch;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(FishingHook.class)
abstract class WorkFishingRetrieveMixin {
    @WrapOperation(method = "retrieve", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean forest$workCatch(Level level, Entity entity, Operation<Boolean> original) {
        if (entity instanceof ItemEntity item && ((FishingHook) (Object) this).getPlayerOwner() instanceof ServerPlayer angler)
            WorkFishingCatch.caught(angler, item);
        return original.call(level, entity);
    }
}
