/*
 * Scales how fast material-station furnaces work and how long their fuel lasts, using per-material
 * speed and fuel percentages from the forging config, and publishes a status snapshot for
 * displays. The serverTick wrapper adds the speed percentage to a stored remainder and runs the
 * vanilla tick once for each full 100. The getBurnDuration wrapper scales each fuel item's burn
 * time the same way, keeping its own remainder. Both remainders persist with the block entity and
 * stay in 0..99. forest$reading builds all 17 slots on the first call in a game tick and serves
 * later calls in that tick from the cache.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.industry.forging.ForgingConfig;
import dev.braritec.rpg.industry.forging.MaterialStations;
import dev.braritec.rpg.industry.forging.ThermalRemainders;
import dev.braritec.rpg.settlement.colony.ColonyCommit;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Scales furnace work and fuel of material stations by their configured balance. */
@Mixin(AbstractFurnaceBlockEntity.class)
abstract class MaterialThermalMixin implements ThermalRemainders {
	@Shadow private int litTimeRemaining;
	@Shadow private int cookingTimer;
	@Shadow private int cookingTotalTime;
	@Shadow @Final private RecipeManager.CachedCheck<SingleRecipeInput, ? extends AbstractCookingRecipe> quickCheck;
	@Shadow protected abstract int getBurnDuration(ServerLevel level, ItemStack fuel);
	@Shadow private static int getTotalCookTime(RecipeHolder<? extends AbstractCookingRecipe> recipe, AbstractFurnaceBlockEntity be) {
		throw new AssertionError();
	}

	@Unique private int forest$workRemainder;
	@Unique private int forest$fuelRemainder;
	/**
	 * Starts at Long.MIN_VALUE so the first forest$reading call never matches the game time and
	 * always builds the snapshot.
	 */
	@Unique private long forest$readingTick = Long.MIN_VALUE;
	/**
	 * Slot layout: 0 tier, 1 reason, 2 progress, 3 total, 4 scaled remaining cook ticks, 5 scaled
	 * lit ticks, 6 speed, 7 fuel, 8 output item id, 9 output count, 10-11 total, 12-13 lit time,
	 * 14 crafts that fit, 15-16 available fuel ticks.
	 */
	@Unique private final int[] forest$readings = new int[17];

	public int forest$workRemainder() { return forest$workRemainder; }
	public void forest$workRemainder(int value) { forest$workRemainder = value; }
	public int forest$fuelRemainder() { return forest$fuelRemainder; }
	public void forest$fuelRemainder(int value) { forest$fuelRemainder = value; }

	public int forest$reading(int index) {
		AbstractFurnaceBlockEntity be = (AbstractFurnaceBlockEntity) (Object) this;
		// Returns 0 on the client or for an out-of-range index, before the cache is checked or
		// refilled.
		if (!(be.getLevel() instanceof ServerLevel level) || index < 0 || index >= 17) return 0;
		if (forest$readingTick == level.getGameTime()) return forest$readings[index];
		var spec = MaterialStations.of(be.getBlockState());
		if (spec == null) return 0;
		var config = ForgingConfig.get(level.getServer());
		var balance = config.map(value -> value.materials().get(spec.material())).orElse(null);
		SingleRecipeInput input = new SingleRecipeInput(be.getItem(0));
		RecipeHolder<? extends AbstractCookingRecipe> recipe = quickCheck.getRecipeFor(input, level).orElse(null);
		ItemStack output = recipe == null ? ItemStack.EMPTY : recipe.value().assemble(input);
		ItemStack stored = be.getItem(2);
		// 1 no config, 2 blocked by colony, 3 no input, 4 no recipe, 5 output full, 6 no fuel, 7 active
		int reason = config.isEmpty() ? 1
			: ColonyCommit.blocks(level, be.getBlockPos()) ? 2
			: be.getItem(0).isEmpty() ? 3
			: recipe == null || output.isEmpty() ? 4
			: !stored.isEmpty() && (!ItemStack.isSameItemSameComponents(stored, output)
				|| stored.getCount() + output.getCount() > Math.min(stored.getMaxStackSize(), be.getMaxStackSize()))
				? 5
			: litTimeRemaining <= 0 ? 6 : 7;
		int total = recipe == null ? 0 : getTotalCookTime(recipe, be);
		// The timer is clamped into 0..total, so progress is 0 whenever no recipe matches.
		int progress = Math.clamp(cookingTimer, 0, total);
		forest$readings[0] = spec.tier();
		forest$readings[1] = reason;
		forest$readings[2] = progress;
		forest$readings[3] = total;
		// Remaining cook ticks converted to real ticks; for example total 200, progress 50, speed
		// 150 gives ceil(150 * 100 / 150) = 100. The value is -1 when the fuel has gone out.
		forest$readings[4] = balance == null || total == 0 ? 0
			: litTimeRemaining <= 0 ? -1 : (int) Math.ceil(Math.max(0, total - progress) * 100.0 / balance.speed());
		// Capped at Short.MAX_VALUE so the converted lit time fits a 16-bit slot.
		forest$readings[5] = balance == null ? 0 : (int) Math.min(Short.MAX_VALUE, Math.ceil(litTimeRemaining * 100.0 / balance.speed()));
		forest$readings[6] = balance == null ? 0 : balance.speed();
		forest$readings[7] = balance == null ? 0 : balance.fuel();
		forest$readings[8] = output.isEmpty() ? 0 : BuiltInRegistries.ITEM.getId(output.getItem());
		forest$readings[9] = output.getCount();
		forest$pair(10, total);
		forest$pair(12, litTimeRemaining);
		// How many crafts still fit in the output slot, limited by the input count; for example
		// max stack 64, 10 stored, 1 per craft and 5 inputs gives min(5, 54) = 5.
		forest$readings[14] = output.isEmpty() || reason == 4 || reason == 5 ? 0
			: Math.min(be.getItem(0).getCount(), Math.max(0, (Math.min(output.getMaxStackSize(), be.getMaxStackSize()) - stored.getCount()) / Math.max(1, output.getCount())));
		// Burn ticks of the whole fuel stack after scaling; for example a 1600-tick fuel, 2 items,
		// fuel 75 and remainder 0 gives 240000 / 100 = 2400. The product is computed in long so
		// large stacks do not overflow int.
		long available = balance == null ? 0 : ((long) getBurnDuration(level, be.getItem(1)) * be.getItem(1).getCount() * balance.fuel() + forest$fuelRemainder) / 100;
		forest$pair(15, (int) Math.min(Integer.MAX_VALUE, available));
		// The tick is stamped only after every slot is written, so a call that returns early
		// leaves the cache unmarked.
		forest$readingTick = level.getGameTime();
		return forest$readings[index];
	}
	/** Splits a non-negative value into a low 16-bit and a high 15-bit slot. */
	@Unique private void forest$pair(int low, int value) { forest$readings[low] = Math.max(0, value) & 0xFFFF; forest$readings[low + 1] = Math.max(0, value) >>> 16 & 0x7FFF; }

	@Inject(method = "saveAdditional", at = @At("TAIL"))
	private void forest$saveRemainders(ValueOutput out, CallbackInfo ci) {
		out.putInt("forest_work_remainder", forest$workRemainder);
		out.putInt("forest_fuel_remainder", forest$fuelRemainder);
	}

	@Inject(method = "loadAdditional", at = @At("TAIL"))
	private void forest$loadRemainders(ValueInput in, CallbackInfo ci) {
		// Missing keys load as 0 and stored values are clamped to 0..99, the range the modulo in
		// the tick and fuel wrappers produces.
		forest$workRemainder = Math.clamp(in.getIntOr("forest_work_remainder", 0), 0, 99);
		forest$fuelRemainder = Math.clamp(in.getIntOr("forest_fuel_remainder", 0), 0, 99);
	}

	@WrapMethod(method = "serverTick")
	private static void forest$scheduledWork(ServerLevel level, BlockPos pos, BlockState state,
			AbstractFurnaceBlockEntity be, Operation<Void> original) {
		var spec = MaterialStations.of(state);
		// Non-station furnaces and the anvil family run the vanilla tick exactly once, with no
		// scaling.
		if (spec == null || spec.family() == MaterialStations.Family.ANVIL) {
			original.call(level, pos, state, be);
			return;
		}
		// A colony block or a missing config freezes the furnace completely and leaves the work
		// remainder unchanged.
		if (ColonyCommit.blocks(level, pos)) return;
		Optional<ForgingConfig> config = ForgingConfig.get(level.getServer());
		if (config.isEmpty()) return;
		var fraction = (ThermalRemainders) be;
		int work = fraction.forest$workRemainder()
			+ config.get().materials().get(spec.material()).speed();
		// For example speed 150 from remainder 0 gives work 150, so one vanilla tick runs and 50
		// carries over; the next tick reaches 200 and runs two.
		fraction.forest$workRemainder(work % 100);
		// Runs the vanilla tick once per full 100 units of accumulated speed.
		for (int i = 0; i < work / 100 && !be.isRemoved() && level.hasChunkAt(pos)
			&& level.getBlockEntity(pos) == be && !ColonyCommit.blocks(level, pos); i++) {
			BlockState current = level.getBlockState(pos);
			// Passes the current state instead of the captured one, because an earlier vanilla
			// tick in this loop may have changed it, such as the lit property; a different block
			// ends the loop.
			if (current.getBlock() != state.getBlock()) break;
			original.call(level, pos, current, be);
		}
		// Marks the entity dirty even when no vanilla tick ran, so the updated remainder is saved.
		if (!be.isRemoved()) be.setChanged();
	}

	@WrapOperation(method = "serverTick", at = @At(value = "INVOKE", target =
		"Lnet/minecraft/world/level/block/entity/"
			+ "AbstractFurnaceBlockEntity;getBurnDuration("
			+ "Lnet/minecraft/server/level/ServerLevel;"
			+ "Lnet/minecraft/world/item/ItemStack;)I"))
	private static int forest$finiteFuel(AbstractFurnaceBlockEntity be,
			ServerLevel level, ItemStack stack, Operation<Integer> original) {
		int base = original.call(be, level, stack);
		var spec = MaterialStations.of(be.getBlockState());
		// Non-station furnaces and non-fuel items keep the vanilla duration.
		if (spec == null || base <= 0) return base;
		Optional<ForgingConfig> cfg = ForgingConfig.get(level.getServer());
		// With no config, stations treat every item as non-fuel and cannot light.
		if (cfg.isEmpty()) return 0;
		var fraction = (ThermalRemainders) be;
		long fuel = (long) base * cfg.get().materials().get(spec.material()).fuel()
			+ fraction.forest$fuelRemainder();
		// For example base 201 at fuel 50 gives 10050, so the item burns 100 ticks and 50 carries
		// over to the next fuel item.
		fraction.forest$fuelRemainder((int) (fuel % 100));
		return Math.toIntExact(fuel / 100);
	}
}
