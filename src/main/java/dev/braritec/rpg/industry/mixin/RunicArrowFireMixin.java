/*
 * Lengthens the burn time that an arrow hit sets on its target so that it matches the fire grade
 * of the weapon that fired the arrow. The handler intercepts the seconds argument of the ignite
 * call in onHitEntity. It can only lengthen the vanilla duration, never shorten it.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.enchanting.RunicCombat;
import dev.braritec.rpg.enchanting.RunicEquipment;

import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * An arrow sets its target on fire at least as long as the fire aspect or
 * flame grade of the weapon that fired it allows.
 */
@Mixin(AbstractArrow.class)
abstract class RunicArrowFireMixin {
    /**
     * Replaces the seconds that vanilla passes to igniteForSeconds, so the arrow's hit and damage
     * handling stay as they are.
     */
    @ModifyArg(method = "onHitEntity",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/world/entity/Entity;igniteForSeconds(F)V"),
            index = 0)
    private float forest$sameBowFlame(float vanillaSeconds) {
        AbstractArrow arrow = (AbstractArrow) (Object) this;
        ItemStack bow = arrow.getWeaponItem();
        // An arrow that has no recorded weapon keeps the vanilla burn time.
        if (bow == null) return vanillaSeconds;
        // A fire aspect grade also counts on a bow, so either rune sets the fallback.
        int fallback = Math.max(RunicEquipment.level(bow, arrow.level(), "fire_aspect"),
                RunicEquipment.level(bow, arrow.level(), "flame"));
        if (fallback == 0) return vanillaSeconds;
        // Math.max means a longer vanilla burn still wins over RunicCombat.fireSeconds.
        return Math.max(vanillaSeconds, RunicCombat.fireSeconds(fallback));
    }
}
