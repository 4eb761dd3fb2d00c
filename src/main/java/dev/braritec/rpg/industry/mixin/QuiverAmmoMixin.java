/*
 * Lets QuiverStorage veto and track ammunition for projectile weapons fired by server players.
 * Before ammo is drawn or used, QuiverStorage.valid is asked about the stack. After a use that
 * produced ammo, QuiverStorage.consumed is told about the source stack.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.living.QuiverStorage;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(ProjectileWeaponItem.class)
abstract class QuiverAmmoMixin {
    @Inject(method = "draw", at = @At("HEAD"), cancellable = true)
    private static void forest$draw(ItemStack weapon, ItemStack ammo, LivingEntity shooter,
                                    CallbackInfoReturnable<List<ItemStack>> result) {
        // Only an explicit Boolean.FALSE blocks; TRUE or null lets vanilla draw run, and an empty
        // list means no projectiles are fired.
        if (shooter instanceof ServerPlayer player && Boolean.FALSE.equals(QuiverStorage.valid(ammo, player))) {
            result.setReturnValue(List.of());
        }
    }

    @Inject(method = "useAmmo", at = @At("HEAD"), cancellable = true)
    private static void forest$check(ItemStack weapon, ItemStack ammo, LivingEntity shooter, boolean infinite,
                                     CallbackInfoReturnable<ItemStack> result) {
        // Returning EMPTY at the head ends useAmmo before any ammo is split off the stack.
        if (shooter instanceof ServerPlayer player && Boolean.FALSE.equals(QuiverStorage.valid(ammo, player))) {
            result.setReturnValue(ItemStack.EMPTY);
        }
    }

    @Inject(method = "useAmmo", at = @At("RETURN"))
    private static void forest$save(ItemStack weapon, ItemStack ammo, LivingEntity shooter, boolean infinite,
                                    CallbackInfoReturnable<ItemStack> result) {
        // An empty result means no ammo was taken, so nothing is reported.
        if (shooter instanceof ServerPlayer player && !result.getReturnValue().isEmpty()) {
            QuiverStorage.consumed(ammo, player);
        }
    }
}
