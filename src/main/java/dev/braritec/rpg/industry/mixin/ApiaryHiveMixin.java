/*
 * Adds three values to the vanilla hive block entity: a profession-colony flag, a visited value
 * and a four-slot honey batch. All three are saved and loaded with the hive's other data. Loading
 * goes through forest$restore, so saved and restored data follow the same limits. A wrapper around
 * releaseOccupant reports nectar to the hive when a delivering bee raises the honey level, using
 * the origin tags ApiaryBeeMixin stored on the bee.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.botany.ApiaryHiveAccess;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BeehiveBlock;
import net.minecraft.world.level.block.entity.BeehiveBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Attaches the colony flag, visited value and honey batch to vanilla's hive
 * block entity, saved with its other data, and records the nectar a bee
 * delivers when honey rises.
 */
@Mixin(BeehiveBlockEntity.class)
abstract class ApiaryHiveMixin implements ApiaryHiveAccess {
	@Unique private boolean forest$professionColony;
	@Unique private int forest$visited;
	/**
	 * One slot per region 0 to 3, each kept between 0 and 5.
	 */
	@Unique private int[] forest$batch = new int[4];

	@Override
	public boolean forest$professionColony() {
		return this.forest$professionColony;
	}

	@Override
	public void forest$professionColony(boolean enabled) {
		// Marks the block entity changed so the flag is saved.
		this.forest$professionColony = enabled;
		((BeehiveBlockEntity) (Object) this).setChanged();
	}

	@Override
	public int forest$visited() {
		return this.forest$visited;
	}

	@Override
	public int[] forest$batch() {
		// Returns a copy, so callers cannot change the stored batch.
		return Arrays.copyOf(this.forest$batch, 4);
	}

	@Override
	public void forest$restore(int visited, int[] batch) {
		// Keeps only the low four bits, so the value is 0 to 15. For example, 18 becomes 2.
		this.forest$visited = visited & 0b1111;
		this.forest$batch = new int[4];
		// An array of any length other than 4 leaves every slot at zero. Otherwise each slot is
		// clamped, so 7 becomes 5 and -1 becomes 0.
		if (batch.length == 4) for (int i = 0; i < 4; i++) this.forest$batch[i] = Math.clamp(batch[i], 0, 5);
		((BeehiveBlockEntity) (Object) this).setChanged();
	}

	@Inject(method = "saveAdditional", at = @At("TAIL"))
	private void forest$save(ValueOutput output, CallbackInfo ci) {
		output.putBoolean("ForestProfessionColony", this.forest$professionColony);
		output.putInt("ForestApiaryVisited", this.forest$visited);
		output.putIntArray("ForestApiaryBatch", this.forest$batch);
	}

	@Inject(method = "loadAdditional", at = @At("TAIL"))
	private void forest$load(ValueInput input, CallbackInfo ci) {
		this.forest$professionColony = input.getBooleanOr("ForestProfessionColony", false);
		this.forest$restore(input.getIntOr("ForestApiaryVisited", 0),
			input.getIntArray("ForestApiaryBatch").orElse(new int[4]));
	}

	@WrapMethod(method = "releaseOccupant")
	private static boolean forest$delivered(
		Level level, BlockPos pos, BlockState state,
		BeehiveBlockEntity.Occupant occupant, List<Entity> reentered,
		BeehiveBlockEntity.BeeReleaseStatus status, BlockPos chosenFlower,
		Operation<Boolean> original
	) {
		// Honey level is read before and after the release, so only an actual rise counts.
		int before = level.getBlockState(pos).getValueOrElse(BeehiveBlock.HONEY_LEVEL, 0);
		boolean released = original.call(level, pos, state, occupant, reentered, status, chosenFlower);
		int after = level.getBlockState(pos).getValueOrElse(BeehiveBlock.HONEY_LEVEL, 0);
		// Only server-side honey deliveries that released the bee and raised the level report
		// nectar.
		if (released && !level.isClientSide() && status == BeehiveBlockEntity.BeeReleaseStatus.HONEY_DELIVERED
				&& after > before && level.getBlockEntity(pos) instanceof ApiaryHiveAccess hive) {
			// The bee is stored as an occupant rather than a live entity, so its tags are read
			// from a copy of its saved data.
			CompoundTag data = occupant.entityData().copyTagWithoutId();
			int origin = data.getIntOr("ForestApiaryOrigin", -1);
			// The amount reported is the rise in honey level. Going from 2 to 3 reports 1.
			hive.forest$nectar(origin, data.getBooleanOr("ForestApiaryGarden", false), after - before);
		}
		return released;
	}
}
