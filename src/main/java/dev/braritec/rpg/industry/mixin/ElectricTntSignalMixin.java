/*
 * Charges TNT ignition through ElectricService.action once per rising redstone edge, both on
 * placement and on neighbor updates. Both wrappers pass the vanilla call as a Runnable to paid.
 * paid keeps an impulse_high flag on the position's ElectricNode in the ledger. The flag is
 * cleared when the signal drops and set when a charge is attempted. Client and unenforced levels
 * always run vanilla.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricState;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.TntBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(TntBlock.class)
abstract class ElectricTntSignalMixin {
    @WrapMethod(method = "onPlace")
    private void forest$placedIgniter(BlockState state, Level world, BlockPos pos, BlockState before, boolean moved,
            Operation<Void> original) {
        paid(world, pos, () -> original.call(state, world, pos, before, moved));
    }

    @WrapMethod(method = "neighborChanged")
    private void forest$signalIgniter(BlockState state, Level world, BlockPos pos, Block source,
            Orientation orientation, boolean moved, Operation<Void> original) {
        paid(world, pos, () -> original.call(state, world, pos, source, orientation, moved));
    }

    /**
     * Decides whether this update should be charged, run unpaid or skipped, and keeps the ledger
     * flag in step with the signal.
     */
    private static void paid(Level world, BlockPos pos, Runnable operation) {
        if (!(world instanceof ServerLevel level) || !ElectricService.enforced(level)) {
            operation.run();
            return;
        }
        ElectricState ledger = ElectricService.ledger();
        // With no ledger or no node there is no flag to keep, so every powered update is charged.
        ElectricNode node = ledger == null ? null : ledger.at(level, pos);
        // Without a signal the flag is reset so the next signal counts as a new edge, and vanilla
        // runs unpaid.
        if (!level.hasNeighborSignal(pos)) {
            if (node != null && node.number("impulse_high") != 0L) {
                node.number("impulse_high", 0L);
                ledger.setDirty();
            }
            operation.run();
            return;
        }
        // "impulse_high" latches the rising edge so a held signal is charged only once.
        if (node != null) {
            if (node.number("impulse_high") == 1L) {
                // Returning here skips vanilla too, so a held signal can neither ignite nor be
                // charged again until it drops.
                return;
            }
            node.number("impulse_high", 1L);
            ledger.setDirty();
        }
        // Success means the block state at pos changed, as when the TNT is removed on ignition.
        ElectricService.action(level, pos, ElectricService.config().impulseAction(), () -> {
            BlockState before = level.getBlockState(pos);
            operation.run();
            return !before.equals(level.getBlockState(pos));
        });
        // The node is looked up again because the first lookup may have found none; if one exists
        // now without the flag set, it is set so the next powered update returns early.
        node = ledger == null ? null : ledger.at(level, pos);
        if (node != null && node.number("impulse_high") != 1L) {
            node.number("impulse_high", 1L);
            ledger.setDirty();
        }
    }
}
