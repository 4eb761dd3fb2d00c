/*
 * Gives minecarts and chest boats a supply owner UUID that persists with the entity and is read
 * and written through MinecartSupplyOwner. Dispensers and the inspector set it, and hopper
 * minecarts check it before loading.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.electric.MinecartSupplyOwner;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.world.entity.vehicle.boat.AbstractChestBoat;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin({AbstractMinecart.class, AbstractChestBoat.class})
abstract class ElectricCargoOwnerMixin implements MinecartSupplyOwner {
	@Unique
	private UUID forest$supplyOwner;

	@Override
	public UUID forest$redstoneOwner() {
		return forest$supplyOwner;
	}

	@Override
	public void forest$redstoneOwner(UUID sponsor) {
		forest$supplyOwner = sponsor;
	}

	@Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
	private void forest$saveCargoOwner(ValueOutput target, CallbackInfo info) {
		// Saved under forest_supply_owner only when set; a null owner writes nothing.
		target.storeNullable("forest_supply_owner", UUIDUtil.CODEC, forest$supplyOwner);
	}

	@Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
	private void forest$readCargoOwner(ValueInput source, CallbackInfo info) {
		// A save without the key loads as unowned.
		forest$supplyOwner = source.read("forest_supply_owner", UUIDUtil.CODEC).orElse(null);
	}
}
