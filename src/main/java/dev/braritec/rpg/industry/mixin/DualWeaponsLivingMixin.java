/*
 * Redirects three LivingEntity queries through DualWeapons. The main-hand item and attribute
 * values can be overridden, and a swing can be moved to a different arm. Each hook falls back to
 * vanilla when DualWeapons returns null or returns the same hand, so entities it does not handle
 * behave as usual.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.braritec.rpg.combat.DualWeapons;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.SwingAnimation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
abstract class DualWeaponsLivingMixin {
    @Inject(method = "getMainHandItem",
            at = @At("HEAD"), cancellable = true)
    private void forest$virtualHand(CallbackInfoReturnable<ItemStack> ci) {
        ItemStack item = DualWeapons.virtualMain((LivingEntity) (Object) this);
        // A null result means that no virtual item applies, and the real main-hand item is
        // returned.
        if (item != null) ci.setReturnValue(item);
    }

    @Inject(method = "getAttributeValue",
            at = @At("HEAD"), cancellable = true)
    private void forest$singleWeapon(Holder<Attribute> attribute,
            CallbackInfoReturnable<Double> ci) {
        // A null result leaves the vanilla attribute lookup in place. Any non-null value fully
        // replaces it for this call.
        Double value = DualWeapons.attribute((LivingEntity) (Object) this,
                attribute);
        if (value != null) ci.setReturnValue(value);
    }

    @WrapMethod(method = "swing(Lnet/minecraft/world/InteractionHand;"
            + "Lnet/minecraft/world/item/component/SwingAnimation;Z)Z")
    private boolean forest$actualArm(InteractionHand requested,
            SwingAnimation animation, boolean includeSelf,
            Operation<Boolean> original) {
        LivingEntity entity = (LivingEntity) (Object) this;
        InteractionHand hand = DualWeapons.swingHand(entity, requested);
        // When a server player's swing is moved to another arm, includeSelf is forced to true, so
        // that player also learns which arm actually swung. Otherwise the requested flag is passed
        // through unchanged.
        return original.call(hand, animation, includeSelf
                || entity instanceof ServerPlayer && hand != requested);
    }
}
