/*
 * Arrows get a per-entity chronal state slot, and the velocity read at the start of their tick is
 * passed through Chronomancy.physicalVelocity. Other code reaches the slot and the in-ground flag
 * through the ChronalArrowCarrier methods. Saving writes only two marker keys when a state exists.
 * Loading turns those markers back into a fresh, default-constructed ChronalArrowState, so none of
 * the state's contents survive a save.
 */
package dev.braritec.rpg.industry.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.braritec.rpg.industry.spell.ChronalArrowCarrier;
import dev.braritec.rpg.industry.spell.ChronalArrowState;
import dev.braritec.rpg.industry.spell.Chronomancy;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Ajusta el desplazamiento de la flecha según la cronomancia y guarda solo un marcador de su estado. */
@Mixin(AbstractArrow.class)
abstract class ChronalArrowMixin implements ChronalArrowCarrier {
    @Shadow protected abstract boolean isInGround();
    /**
     * Null means the arrow carries no chronal state; both the save hook and the load hook depend
     * on this null check.
     */
    @Unique private ChronalArrowState forest$chronal;

    @Override
    public boolean forest$inGround() {
        return isInGround();
    }

    @Override
    public ChronalArrowState forest$chronalState() {
        return forest$chronal;
    }

    @Override
    public void forest$chronalState(ChronalArrowState value) {
        forest$chronal = value;
    }

    /**
     * Only the first getDeltaMovement call in tick (ordinal 0) is replaced, so later reads in the
     * same tick still see the unmodified vector.
     */
    @ModifyExpressionValue(
            method = "tick",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/world/entity/projectile/arrow/AbstractArrow;getDeltaMovement()Lnet/minecraft/world/phys/Vec3;",
                    ordinal = 0
            )
    )
    private Vec3 forest$localDisplacement(Vec3 original) {
        return Chronomancy.physicalVelocity((Entity) (Object) this, original);
    }

    @Inject(method = "addAdditionalSaveData", at = @At("TAIL"))
    private void forest$saveControlMarker(ValueOutput out, CallbackInfo ci) {
        // Arrows without a state write nothing, so their saves never contain these keys.
        if (forest$chronal != null) {
            out.putInt("forest_chronal_schema", 1);
            out.putBoolean("forest_chronal_marked", true);
        }
    }

    @Inject(method = "readAdditionalSaveData", at = @At("TAIL"))
    private void forest$readControlMarker(ValueInput in, CallbackInfo ci) {
        // Load always overwrites the field. A save with marked true or a schema above 0 yields a
        // new state; a save with neither, meaning both defaults of false and 0, yields null.
        forest$chronal = !in.getBooleanOr("forest_chronal_marked", false)
                && in.getIntOr("forest_chronal_schema", 0) <= 0 ? null : new ChronalArrowState();
    }
}
