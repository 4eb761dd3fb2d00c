/*
 * Tags each bee with the region and garden status of the flower it took nectar from. It also
 * widens which blocks attract bees to include Garden crops and ancient plants. The tags are reset
 * on every nectar change and persisted in the bee's save data. ApiaryHiveMixin later reads them
 * back when the bee delivers honey.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.botany.AncientPlantBlock;
import dev.braritec.rpg.industry.botany.ApiaryEnvironment;
import dev.braritec.rpg.industry.botany.GardenBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.animal.bee.Bee;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Records the region and garden origin of the flower a bee actually foraged,
 * and lets mature Garden crops and ancient plants attract bees.
 */
@Mixin(Bee.class)
abstract class ApiaryBeeMixin {
	/**
	 * -1 means no recorded origin. Valid regions are 0 to 3, the range accepted on load.
	 */
	@Unique private int forest$origin = -1;
	@Unique private boolean forest$tended;

	@Inject(method = "setHasNectar", at = @At("TAIL"))
	private void forest$forage(boolean nectar, CallbackInfo ci) {
		Bee bee = (Bee) (Object) this;
		// Clearing first means losing nectar, or a failed check below, always leaves the bee with
		// no origin.
		this.forest$origin = -1;
		this.forest$tended = false;
		if (!nectar || !(bee.level() instanceof ServerLevel level)) return;
		BlockPos flower = bee.getSavedFlowerPos();
		// The flower must be loaded, within a squared distance of 16 (4 blocks) of the bee, and
		// still attract bees. This checks the flower the bee actually used.
		if (flower == null || !level.hasChunkAt(flower) || bee.blockPosition().distSqr(flower) > 16.0
				|| !Bee.attractsBees(level.getBlockState(flower))) {
			return;
		}
		this.forest$origin = ApiaryEnvironment.region(level, flower);
		this.forest$tended = ApiaryEnvironment.garden(level, flower);
	}

	@Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
	private void forest$save(ValueOutput out, CallbackInfo ci) {
		out.putInt("ForestApiaryOrigin", this.forest$origin);
		out.putBoolean("ForestApiaryGarden", this.forest$tended);
	}

	@Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
	private void forest$load(ValueInput in, CallbackInfo ci) {
		int restored = in.getIntOr("ForestApiaryOrigin", -1);
		// A saved origin is kept only if the bee still has nectar and the value is 0 to 3.
		// Anything else is reset to -1.
		this.forest$origin = ((Bee) (Object) this).hasNectar() && restored >= 0 && restored < 4 ? restored : -1;
		// The garden flag cannot survive without a valid origin.
		this.forest$tended = this.forest$origin >= 0 && in.getBooleanOr("ForestApiaryGarden", false);
	}

	@Inject(method = "attractsBees", at = @At("HEAD"), cancellable = true)
	private static void forest$garden(BlockState state, CallbackInfoReturnable<Boolean> result) {
		// Garden crops attract bees only at AGE 2 and only for non-log varieties. Ancient plants
		// attract bees at max age. All other blocks fall through to vanilla's check.
		if (state.getBlock() instanceof GardenBlock crop) {
			result.setReturnValue(!crop.variety.log()
				&& state.getValue(GardenBlock.AGE) == 2);
		} else if (state.getBlock() instanceof AncientPlantBlock plant) {
			result.setReturnValue(plant.isMaxAge(state));
		}
	}
}
