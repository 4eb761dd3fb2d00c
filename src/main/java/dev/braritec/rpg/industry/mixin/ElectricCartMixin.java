/*
 * Replaces a hopper minecart's item pickup on enforced server levels with a powered, owner-checked
 * one. Managed freight carts and unowned carts never pick up. For any other cart, the hopper block
 * directly below must pass every check before the vanilla pickup runs inside
 * ElectricService.action.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricState;
import dev.braritec.rpg.industry.electric.MinecartSupplyOwner;
import dev.braritec.rpg.industry.rail.FreightRuntime;
import dev.braritec.rpg.permissions.BaseAccess;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.vehicle.minecart.MinecartHopper;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(MinecartHopper.class)
abstract class ElectricCartMixin {
	@WrapMethod(method = "suckInItems")
	private boolean forest$paidLoading(Operation<Boolean> original) {
		MinecartHopper cart = (MinecartHopper) (Object) this;
		if (!(cart.level() instanceof ServerLevel world) || !ElectricService.enforced(world)) return original.call();
		if (FreightRuntime.managed(cart)) return false;
		if (!(cart instanceof MinecartSupplyOwner carriedSupply)) return false;
		UUID sponsor = carriedSupply.forest$redstoneOwner();
		BlockPos hopper = cart.blockPosition().below();
		BlockState state = world.getBlockState(hopper);
		ElectricState ledger = ElectricService.ledger();
		// The hopper below must be enabled and must not face down. A missing ledger also blocks
		// loading.
		if (sponsor == null || !(state.getBlock() instanceof HopperBlock) || ledger == null
				|| !state.getValue(HopperBlock.ENABLED) || state.getValue(HopperBlock.FACING) == Direction.DOWN) return false;
		UUID owner = ledger.owner(world, hopper);
		// The hopper's ledger owner must be the cart's owner. That owner needs electric access at
		// the cart, storage access at the block above it, and CityProtection.crossing must allow
		// the hopper together with that block above.
		if (sponsor.equals(owner) && ElectricService.access(world, cart.blockPosition(), owner)
				&& BaseAccess.storage(world, cart.blockPosition().above(), owner)
				&& CityProtection.crossing(world, hopper, cart.blockPosition().above()))
			return ElectricService.action(world, hopper, ElectricService.config().hopperPower(),
					original::call);
		return false;
	}
}
