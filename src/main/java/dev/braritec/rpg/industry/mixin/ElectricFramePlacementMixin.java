/*
 * An item frame a player hangs (HangingEntityItem.useOn) is handed to ElectricFrameOwnership.placed
 * before it enters the world, so the frame's electrical link is bound to the player who placed it
 * where the player may automate.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;

import dev.braritec.rpg.industry.electric.ElectricFrameOwnership;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.item.HangingEntityItem;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(HangingEntityItem.class)
abstract class ElectricFramePlacementMixin {
    @WrapOperation(method = "useOn", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean forest$framePlaced(Level level, Entity entity, Operation<Boolean> original,
            @Local(argsOnly = true) UseOnContext context) {
        if (entity instanceof ItemFrame frame && context.getPlayer() instanceof ServerPlayer placer)
            ElectricFrameOwnership.placed(frame, placer);
        return original.call(level, entity);
    }
}
