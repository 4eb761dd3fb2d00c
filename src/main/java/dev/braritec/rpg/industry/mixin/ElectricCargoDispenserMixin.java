/*
 * When a dispenser spawns a minecart or boat that implements MinecartSupplyOwner, its owner is set
 * just before the entity is added to the world. The owner is the ledger owner of the dispenser's
 * position, kept only if ElectricService.access grants that owner access there. In every other
 * case the entity starts unowned.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricState;
import dev.braritec.rpg.industry.electric.MinecartSupplyOwner;

import java.util.UUID;

import net.minecraft.core.dispenser.BlockSource;
import net.minecraft.core.dispenser.BoatDispenseItemBehavior;
import net.minecraft.core.dispenser.MinecartDispenseItemBehavior;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin({MinecartDispenseItemBehavior.class, BoatDispenseItemBehavior.class})
abstract class ElectricCargoDispenserMixin {
	@WrapOperation(method = "execute", at = @At(value = "INVOKE",
			target = "Lnet/minecraft/server/level/ServerLevel;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
	private boolean forest$dispenserCargoOwner(ServerLevel world, Entity created,
			Operation<Boolean> original, BlockSource pointer, ItemStack stack) {
		if (created instanceof MinecartSupplyOwner cargo) {
			ElectricState state = ElectricService.ledger();
			// With no ledger or no recorded owner the sponsor stays null, and the entity is given
			// no owner.
			UUID sponsor = state == null ? null : state.owner(world, pointer.pos());
			cargo.forest$redstoneOwner(sponsor != null && ElectricService.access(world, pointer.pos(), sponsor)
					? sponsor : null);
		}
		// The spawn itself always runs, whatever owner was chosen.
		return original.call(world, created);
	}
}
