/*
 * Charges for a note block being played by a rising redstone edge on server levels where electric
 * rules are enforced; every other case runs vanilla neighborChanged unchanged. The vanilla call is
 * handed to ElectricService.action with the configured impulse cost. If that action reports it did
 * not complete, the block is still marked powered.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.electric.ElectricService;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.redstone.Orientation;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(NoteBlock.class)
abstract class ElectricNoteMixin {
    @WrapMethod(method = "neighborChanged")
    private void forest$paidNote(BlockState state, Level world, BlockPos pos, Block source, Orientation orientation,
            boolean moved, Operation<Void> original) {
        // Vanilla handles client levels, unenforced levels, no incoming signal, an already powered
        // block (a held signal, not a new edge), and an instrument that needs air above when the
        // block above is not air.
        if (!(world instanceof ServerLevel level) || !ElectricService.enforced(level)
                || !level.hasNeighborSignal(pos) || state.getValue(NoteBlock.POWERED)
                || !state.getValue(NoteBlock.INSTRUMENT).worksAboveNoteBlock() && !level.getBlockState(pos.above()).isAir()) {
            original.call(state, world, pos, source, orientation, moved);
            return;
        }

        // Vanilla runs inside the action, and success means the block ended up with POWERED set.
        boolean completed = ElectricService.action(level, pos, ElectricService.config().impulseAction(), () -> {
            original.call(state, world, pos, source, orientation, moved);
            return level.getBlockState(pos).getValue(NoteBlock.POWERED);
        });
        BlockState current = level.getBlockState(pos);
        // Marking POWERED after a failed action means the next update with the signal still
        // present fails the POWERED test above and goes to vanilla, so the held signal is not
        // charged again.
        if (!completed && current.is(state.getBlock()) && !current.getValue(NoteBlock.POWERED)) {
            level.setBlockAndUpdate(pos, current.setValue(NoteBlock.POWERED, true));
        }
    }
}
