/*
 * Adds electric rules to hoppers. Under enforcement, each transfer attempt first needs supply, and
 * a disabled hopper is marked idle. Container lookups are then filtered. A minecart container is
 * refused unless it passes owner, access, storage and city-crossing checks against the dock's
 * ledger owner, and FreightRuntime.filter adjusts what may be moved in or out. Each cart check
 * also records a cargo_wait_until time on the dock's ElectricNode.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.city.CityProtection;
import dev.braritec.rpg.industry.electric.ElectricNode;
import dev.braritec.rpg.industry.electric.ElectricService;
import dev.braritec.rpg.industry.electric.ElectricState;
import dev.braritec.rpg.industry.electric.MinecartSupplyOwner;
import dev.braritec.rpg.industry.rail.FreightRuntime;
import dev.braritec.rpg.permissions.BaseAccess;

import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.HopperBlock;
import net.minecraft.world.level.block.entity.Hopper;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(HopperBlockEntity.class)
abstract class ElectricHopperMixin {
    @Inject(method = "tryMoveItems", at = @At("HEAD"), cancellable = true)
    private static void forest$hopperSupply(Level world, BlockPos pos, BlockState state,
            HopperBlockEntity hopper, BooleanSupplier skip, CallbackInfoReturnable<Boolean> callback) {
        if (!(world instanceof ServerLevel level) || !ElectricService.enforced(level)) return;
        // A disabled hopper reports no transfer and is marked idle instead of being charged for
        // power.
        if (!state.getValue(HopperBlock.ENABLED)) {
            ElectricService.idle(level, pos);
            callback.setReturnValue(false);
            return;
        }
        // The configured hopperPower is required each attempt; when it is not supplied, the
        // attempt returns false and vanilla movement is skipped.
        if (!ElectricService.supplied(level, pos, ElectricService.config().hopperPower()))
            callback.setReturnValue(false);
    }

    /**
     * Returns true when the container is a minecart this dock may not use. Containers that are not
     * entities, and all containers when enforcement is off, return false and are never refused
     * here.
     */
    private static boolean forest$foreignCart(ServerLevel level, BlockPos dock, Container container) {
        if (!(container instanceof Entity mobile) || !ElectricService.enforced(level)) return false;
        ElectricState ledger = ElectricService.ledger();
        UUID owner = ledger == null ? null : ledger.owner(level, dock);
        // Every condition must pass. Example: if a cart's forest$redstoneOwner is not the dock
        // owner, it is denied even when access and storage checks would succeed. A dock with no
        // recorded owner refuses every cart.
        boolean denied = owner == null || !(container instanceof MinecartSupplyOwner cargo)
                || !owner.equals(cargo.forest$redstoneOwner())
                || !ElectricService.access(level, mobile.blockPosition(), owner)
                || !BaseAccess.storage(level, mobile.blockPosition(), owner)
                || !CityProtection.crossing(level, dock, mobile.blockPosition());
        // A denied cart holds the dock for 20 ticks; an accepted one clears the wait.
        ElectricNode node = ledger == null ? null : ledger.at(level, dock);
        // The wait is rewritten on every check. A denied cart keeps pushing it to the current game
        // time plus 20, and an accepted cart sets it back to 0.
        if (node != null) {
            node.number("cargo_wait_until", denied ? level.getGameTime() + 20L : 0L);
            ledger.setDirty();
        }
        return denied;
    }

    @Inject(method = "getSourceContainer", at = @At("RETURN"), cancellable = true)
    private static void forest$ownedCartUnloading(Level world, Hopper hopper, BlockPos pos,
            BlockState state, CallbackInfoReturnable<Container> callback) {
        // Only entity sources found by a block hopper are filtered; block containers above the
        // hopper are returned unchanged.
        if (!(world instanceof ServerLevel level) || !((Object) hopper instanceof HopperBlockEntity block)
                || callback.getReturnValue() instanceof Entity == false) return;
        BlockState dock = level.getBlockState(block.getBlockPos());
        // Carts are also refused when the dock hopper does not face DOWN. For example, a hopper
        // pointing east cannot unload a cart even if the cart passes the owner checks.
        if (forest$foreignCart(level, block.getBlockPos(), callback.getReturnValue())
                || dock.getBlock() instanceof HopperBlock && dock.getValue(HopperBlock.FACING) != Direction.DOWN)
            callback.setReturnValue(null);
        else callback.setReturnValue(FreightRuntime.filter(level, block.getBlockPos(), callback.getReturnValue(), false));
    }

    @Inject(method = "getAttachedContainer", at = @At("RETURN"), cancellable = true)
    private static void forest$ownedCartLoading(Level world, BlockPos pos, HopperBlockEntity hopper,
            CallbackInfoReturnable<Container> callback) {
        if (!(world instanceof ServerLevel level)) return;
        // Non-entity targets pass the cart check, so every attached container, including blocks,
        // goes through FreightRuntime.filter with the loading flag set.
        if (forest$foreignCart(level, pos, callback.getReturnValue())) callback.setReturnValue(null);
        else callback.setReturnValue(FreightRuntime.filter(level, pos, callback.getReturnValue(), true));
    }
}
