/*
 * Wraps FishingHook.retrieve on the server. A reel-in by a player who may still fish goes through
 * CombatControl.fishing, which gets the hook, the hooked entity, and a callback that runs
 * vanilla's retrieve with the same rod.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.combat.CombatControl;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

/** Routes a server-side rod retrieve through CombatControl while the owner is still fishing. */
@Mixin(FishingHook.class)
abstract class CombatFishingControlMixin {
    @Shadow private Entity hookedIn;

    /**
     * Bound to vanilla's private method of the same signature, so this body never runs.
     */
    @Shadow
    private boolean shouldStopFishing(Player player) {
        throw new AssertionError();
    }

    @WrapMethod(method = "retrieve")
    private int forest$authorizedRetrieve(ItemStack rod, Operation<Integer> original) {
        FishingHook hook = (FishingHook) (Object) this;
        Player owner = hook.getPlayerOwner();
        /* Client side, ownerless hooks and hooks that must stop fishing use vanilla's retrieve. */
        if (hook.level().isClientSide() || owner == null || shouldStopFishing(owner))
            return original.call(rod);
        // hookedIn may be null when nothing is hooked. CombatControl decides whether and how the
        // vanilla retrieve runs, and its int result is returned as the rod's result.
        return CombatControl.fishing(hook, hookedIn, () -> original.call(rod));
    }
}
