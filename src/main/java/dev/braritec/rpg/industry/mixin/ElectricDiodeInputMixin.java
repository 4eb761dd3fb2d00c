package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.electric.ElectricTerritories;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.DiodeBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Restricts repeaters and other DiodeBlock subclasses to inputs inside their own electric
 * territory on server levels. It uses the same wrap as the comparator input.
 */
@Mixin(DiodeBlock.class)
abstract class ElectricDiodeInputMixin {
    @WrapMethod(method = "getInputSignal")
    private int forest$ownedInput(Level world, BlockPos reader, BlockState state, Operation<Integer> operation) {
        // The input read comes from the neighbour in the FACING direction. On a server the vanilla
        // read runs only through the supplier that query may call.
        return world instanceof ServerLevel level
                ? ElectricTerritories.query(level, reader.relative(state.getValue(DiodeBlock.FACING)), reader, () -> operation.call(world, reader, state))
                : operation.call(world, reader, state);
    }
}
