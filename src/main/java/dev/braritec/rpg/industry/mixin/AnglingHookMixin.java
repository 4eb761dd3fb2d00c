/*
 * Intercepts the item spawns made when a fishing hook is reeled in, so the first caught item can
 * be replaced before it enters the world. A linked catch from LinkedAngling takes priority;
 * otherwise AnglingService may supply a regional catch plan. Credit, either a fishing record or a
 * landed plan, is given only after the replaced item actually spawns. The credited flag keeps
 * later spawns from the same hook untouched.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.braritec.rpg.industry.fishing.AnglingService;
import dev.braritec.rpg.industry.linked.LinkedAngling;
import dev.braritec.rpg.industry.linked.LinkedFieldwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(FishingHook.class)
abstract class AnglingHookMixin {
    /**
     * Per hook; once set, every further spawn by this hook passes through unchanged.
     */
    @Unique private boolean forest$credited;

    /** Swaps the first caught item for a linked or regional catch and credits it once it is spawned. */
    @WrapOperation(method = "retrieve", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
    private boolean forest$regionalCatch(Level level, Entity entity, Operation<Boolean> original) {
        if (!forest$credited && entity instanceof ItemEntity item) {
            ItemStack linked = LinkedAngling.prepare((FishingHook) (Object) this, item.getItem());
            if (linked != null) {
                // The earlier item is kept so that a failed spawn can restore the entity to its
                // state before the swap.
                ItemStack before = item.getItem();
                item.setItem(linked);
                boolean added = original.call(level, entity);
                if (added) {
                    forest$credited = true;
                    Player owner = ((FishingHook) (Object) this).getPlayerOwner();
                    // Only server player owners are recorded; other owners still get the swapped
                    // item but no record.
                    if (owner instanceof ServerPlayer player) LinkedFieldwork.record(player, "fishing");
                } else {
                    item.setItem(before);
                }
                return added;
            }
            AnglingService.CatchPlan plan = AnglingService.prepare((FishingHook) (Object) this, item.getItem());
            // Without a linked catch or a plan, the spawn proceeds untouched and the flag stays
            // clear, so a later item from the same retrieve may still be replaced.
            if (plan == null) return original.call(level, entity);
            ItemStack old = item.getItem();
            item.setItem(plan.result());
            boolean added = original.call(level, entity);
            if (added) {
                forest$credited = true;
                AnglingService.landed(plan);
            } else item.setItem(old);
            return added;
        }
        return original.call(level, entity);
    }
}
