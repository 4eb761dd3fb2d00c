/*
 * Filters the weak, strong and control-input signal reads of every SignalGetter that is a
 * ServerLevel through ElectricTerritories.query. The query gets the emitting position and the
 * receiving position, which is one step back along side, plus a callback for the vanilla value.
 * Other getters return vanilla values.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.electric.ElectricTerritories;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.SignalGetter;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(SignalGetter.class)
interface ElectricSignalBoundaryMixin {
    @WrapMethod(method = "getSignal")
    private int forest$ownedWeakSignal(BlockPos pos, Direction side, Operation<Integer> original) {
        // Example: a block at (0,64,0) checking its east neighbour calls getSignal((1,64,0),
        // EAST). The opposite side, WEST, leads back to (0,64,0), the receiver.
        return this instanceof ServerLevel level
                ? ElectricTerritories.query(level, pos, pos.relative(side.getOpposite()), () -> original.call(pos, side))
                : original.call(pos, side);
    }

    /**
     * Same position pairing as the weak signal, applied to strong signals.
     */
    @WrapMethod(method = "getDirectSignal")
    private int forest$ownedStrongSignal(BlockPos pos, Direction side, Operation<Integer> original) {
        return this instanceof ServerLevel level
                ? ElectricTerritories.query(level, pos, pos.relative(side.getOpposite()), () -> original.call(pos, side))
                : original.call(pos, side);
    }

    @WrapMethod(method = "getControlInputSignal")
    private int forest$ownedControlSignal(BlockPos pos, Direction side, boolean diodesOnly, Operation<Integer> original) {
        // diodesOnly is passed only to the vanilla call; the query sees the same two positions as
        // the other reads.
        return this instanceof ServerLevel level
                ? ElectricTerritories.query(level, pos, pos.relative(side.getOpposite()), () -> original.call(pos, side, diodesOnly))
                : original.call(pos, side, diodesOnly);
    }
}
