/*
 * Guards electric blocks against being overwritten in a chunk, and retires their ledger record
 * when they are really gone. The HEAD hook runs first. It saves the ledger node found at the
 * position into a shared slot, and it cancels the write outright for a protected device. The
 * RETURN hook then reads that slot to tell a node that existed before the write from one created
 * during it. The slot is filled only on enforced server levels with a ledger, so elsewhere it
 * stays null.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.sugar.Share;
import com.llamalad7.mixinextras.sugar.ref.LocalRef;

import dev.braritec.rpg.industry.electric.ElectricBlock;
import dev.braritec.rpg.industry.electric.ElectricBlockEntity;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricPolicies;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricTopology;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CopperBulbBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LevelChunk.class)
abstract class ElectricBlockChangeMixin {
	@Inject(method = "setBlockState", at = @At("HEAD"), cancellable = true)
	private void forest$preserveUnavailableAuthority(BlockPos pos, BlockState next, int flags,
			CallbackInfoReturnable<BlockState> result,
			@Share("forest$previousAuthority") LocalRef<ElectricNode> previous) {
		LevelChunk chunk = (LevelChunk) (Object) this;
		if (!(chunk.getLevel() instanceof ServerLevel source) || !ElectricService.enforced(source)) return;
		if (ElectricService.ledger() != null) previous.set(ElectricService.ledger().at(source, pos));
		BlockState current = chunk.getBlockState(pos);
		// The write is refused when an electric block would become a different block, unless its
		// block entity is an ElectricBlockEntity whose removable() is true. A missing or different
		// block entity counts as not removable, and the null return value reports that nothing
		// changed.
		if (current.getBlock() instanceof ElectricBlock && !current.is(next.getBlock())
				&& (!(chunk.getBlockEntity(pos) instanceof ElectricBlockEntity device) || !device.removable()))
			result.setReturnValue(null);
	}

	@Inject(method = "setBlockState", at = @At("RETURN"))
	private void forest$retireChangedDevice(BlockPos pos, BlockState next, int flags,
			CallbackInfoReturnable<BlockState> result,
			@Share("forest$previousAuthority") LocalRef<ElectricNode> previous) {
		BlockState old = result.getReturnValue();
		// A null result means nothing was written. Keeping the same block with new properties is
		// not a removal.
		if (old == null || old.is(next.getBlock())) return;
		if (!(((LevelChunk) (Object) this).getLevel() instanceof ServerLevel world)) return;
		ElectricNode now = ElectricService.ledger() == null ? null : ElectricService.ledger().at(world, pos);
		// A node that appeared during this write belongs to the new block, so it is left in place.
		if (now != null && now != previous.get()) return;
		if (old.getBlock() instanceof CopperBulbBlock && next.getBlock() instanceof CopperBulbBlock
				&& ElectricService.replaceBulb(world, pos, next.getBlock())) return;
		// Piston extension swaps the base for a moving piston and back again, and neither step
		// retires the device.
		if (old.getBlock() instanceof PistonBaseBlock && next.is(Blocks.MOVING_PISTON)) return;
		if (old.is(Blocks.MOVING_PISTON) && next.getBlock() instanceof PistonBaseBlock) return;
		if (ElectricTopology.conductor(old.getBlock()) || ElectricPolicies.actuator(old.getBlock())
				|| ElectricPolicies.logic(old.getBlock())
				|| ElectricService.ledger() != null && ElectricService.ledger().at(world, pos) != null)
			ElectricService.removed(world, pos);
	}
}
