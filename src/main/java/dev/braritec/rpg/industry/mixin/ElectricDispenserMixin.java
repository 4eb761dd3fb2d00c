/*
 * Gates dispensers in two stages. A neighbour change is processed only when the dispenser's own
 * position passes a territory query. A dispense under enforcement needs the faced chunk loaded and
 * is then charged through ElectricService.inventoryAction.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricTerritories;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.DispenserBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(DispenserBlock.class)
abstract class ElectricDispenserMixin {
    @WrapMethod(method = "neighborChanged")
    private void forest$ownedTrigger(BlockState state, Level world, BlockPos pos, Block source,
            Orientation front, boolean notify, Operation<Void> operation) {
        if (!(world instanceof ServerLevel level)) {
            operation.call(state, world, pos, source, front, notify);
            return;
        }
        // The query's int result is discarded; the supplier returns 0 only so that the vanilla
        // neighbour handling can be run through query. When query does not call it, the redstone
        // change is ignored.
        ElectricTerritories.query(level, pos, pos, () -> {
            operation.call(state, world, pos, source, front, notify);
            return 0;
        });
    }

    @WrapMethod(method = "dispenseFrom")
    private void forest$dispenserEnergy(ServerLevel level, BlockState state, BlockPos pos,
            Operation<Void> operation) {
        if (!ElectricService.enforced(level)) {
            operation.call(level, state, pos);
            return;
        }
        // If the chunk in front is not loaded, nothing is dispensed and nothing is charged. The
        // dispense is not retried here.
        if (!level.hasChunkAt(pos.relative(state.getValue(DispenserBlock.FACING)))) return;
        // The vanilla dispense is wrapped as a callback, so ElectricService decides whether it
        // runs after charging.
        ElectricService.inventoryAction(level, pos, ElectricService.config().dispenserAction(), () -> {
            operation.call(level, state, pos);
        });
    }
}
