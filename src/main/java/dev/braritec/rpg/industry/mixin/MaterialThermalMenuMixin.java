/*
 * Controls the menus of furnace block entities that stand on material stations. At the head of
 * createMenu, a server player must pass liveness, account, range, living-tool and fortification
 * checks, or gets a permission message and no menu. At return, the vanilla menu is replaced by a
 * MaterialThermalMenu that shares the furnace's data, unless FunctionMenus bridges the player.
 * getName gives these stations the block's own name when none was set.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.account.AccountRuntime;
import dev.braritec.rpg.fortification.FortificationHooks;
import dev.braritec.rpg.industry.forging.MaterialStations;
import dev.braritec.rpg.industry.forging.MaterialThermalMenu;
import dev.braritec.rpg.industry.living.LivingTools;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BaseContainerBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BaseContainerBlockEntity.class)
abstract class MaterialThermalMenuMixin {
    @Inject(method = "createMenu(ILnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/world/entity/player/Player;)Lnet/minecraft/world/inventory/AbstractContainerMenu;",
        at = @At("HEAD"), cancellable = true)
    private void forest$authorizedStation(int id, Inventory inv, Player player, CallbackInfoReturnable<AbstractContainerMenu> ci) {
        // Non-furnaces, non-station blocks and client-side players keep vanilla behaviour.
        if (!((Object)this instanceof AbstractFurnaceBlockEntity be) || MaterialStations.of(be.getBlockState()) == null
            || !(player instanceof ServerPlayer p)) return;
        // ready() is tested before get(), so fortification rules are consulted only once the hooks
        // are available; hooks that are not ready deny access.
        if (p.isSpectator() || !p.isAlive() || AccountRuntime.blocked(p)
            || !p.isWithinBlockInteractionRange(be.getBlockPos(), 0)
            || !LivingTools.access(p, be.getBlockPos(), false) || !FortificationHooks.ready()
            || !FortificationHooks.get().use(p, be.getBlockPos())) {
            p.sendOverlayMessage(MaterialStations.text("permission"));
            // A null result means no menu opens, and cancelling here skips the return-time
            // injection below.
            ci.setReturnValue(null);
        }
    }

    @Inject(method = "createMenu(ILnet/minecraft/world/entity/player/Inventory;Lnet/minecraft/world/entity/player/Player;)Lnet/minecraft/world/inventory/AbstractContainerMenu;",
        at = @At("RETURN"), cancellable = true)
    private void forest$nativeMaterialMenu(int id, Inventory inv, Player player, CallbackInfoReturnable<AbstractContainerMenu> ci) {
        // A null from vanilla's own checks is passed through unchanged.
        if (ci.getReturnValue() == null || !((Object)this instanceof AbstractFurnaceBlockEntity be)) return;
        MaterialStations.Spec spec = MaterialStations.of(be.getBlockState());
        if (spec == null) return;
        // Bridged players keep the vanilla furnace menu.
        if (player instanceof ServerPlayer p && FunctionMenus.bridged(p)) return;
        ci.setReturnValue(new MaterialThermalMenu(id, inv, spec.family(), be,
            ((MaterialThermalDataAccess)be).forest$thermalData()));
    }

    @Inject(method = "getName", at = @At("RETURN"), cancellable = true)
    private void forest$stationName(CallbackInfoReturnable<Component> ci) {
        BaseContainerBlockEntity be = (BaseContainerBlockEntity)(Object)this;
        if (!be.hasCustomName() && MaterialStations.of(be.getBlockState()) != null) {
            // Uses the block's name rather than the block entity's default container title, so
            // each station shows its own name.
            ci.setReturnValue(be.getBlockState().getBlock().getName());
        }
    }
}
