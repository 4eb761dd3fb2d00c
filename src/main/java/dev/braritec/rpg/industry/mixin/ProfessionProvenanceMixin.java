/*
 * Watches every block write on a level and, on the server, reports positions whose block type
 * actually changed. The state at the position is read before the write, because the call
 * overwrites it, and compared with what the world holds afterward. Writes that only alter
 * properties of the same block are ignored. Changes that place or remove a ProfessionTable or
 * SpellForgeBlock also bump ProfessionTableEpoch, and every qualifying change is passed to the
 * server's ProfessionWorldLedger.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.spell.SpellForgeBlock;
import dev.braritec.rpg.profession.ProfessionTable;
import dev.braritec.rpg.profession.ProfessionTableEpoch;
import dev.braritec.rpg.profession.ProfessionWorldLedger;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(Level.class)
abstract class ProfessionProvenanceMixin {
    @WrapMethod(method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z")
    private boolean forest$removed(BlockPos pos, BlockState state, int flags, int radius, Operation<Boolean> original) {
        BlockState before = ((Level) (Object) this).getBlockState(pos);
        boolean changed = original.call(pos, state, flags, radius);
        // Compares against the block read back from the world rather than the requested state,
        // since the world may hold something else after the call; client levels never report.
        if (changed && (Level) (Object) this instanceof ServerLevel level && before.getBlock() != level.getBlockState(pos).getBlock()) {
            if (before.getBlock() instanceof ProfessionTable || state.getBlock() instanceof ProfessionTable
                    || before.getBlock() instanceof SpellForgeBlock || state.getBlock() instanceof SpellForgeBlock) {
                ProfessionTableEpoch.changed(level, pos);
            }
            ProfessionWorldLedger.get(level.getServer()).removed(level, pos);
        }
        return changed;
    }
}
