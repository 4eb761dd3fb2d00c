/*
 * Wraps every BlockState.getValue call in the legacy minecart behavior's tick and moveAlongTrack
 * so that a powered rail's POWERED flag is decided by ElectricRailMotion.powered instead of by the
 * block state alone.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.industry.electric.ElectricRailMotion;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.entity.vehicle.minecart.MinecartBehavior;
import net.minecraft.world.entity.vehicle.minecart.OldMinecartBehavior;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(OldMinecartBehavior.class)
abstract class ElectricOldRailMotionMixin extends MinecartBehavior {
    protected ElectricOldRailMotionMixin(AbstractMinecart cart) {
        super(cart);
    }

    @WrapOperation(method = {"tick", "moveAlongTrack"},
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/block/state/BlockState;getValue(Lnet/minecraft/world/level/block/state/properties/Property;)Ljava/lang/Comparable;"))
    private <T extends Comparable<T>> T forest$paidRail(BlockState state, Property<T> property, Operation<T> original) {
        T value = original.call(state, property);
        // Other properties, non-Boolean values and carts in client levels get the vanilla value
        // unchanged.
        if (property != PoweredRailBlock.POWERED || !(value instanceof Boolean order) || !(minecart.level() instanceof ServerLevel level)) {
            return value;
        }
        // The vanilla flag goes in as order, and the rail is located from the cart's position
        // because the wrapped call only receives the state. The cast holds because value was a
        // Boolean.
        return (T) Boolean.valueOf(ElectricRailMotion.powered(level, minecart.getCurrentBlockPosOrRailBelow(), order));
    }
}
