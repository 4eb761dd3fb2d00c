/*
 * For ravagers of the wild variant, it runs only the Raider aiStep and skips the ravager's own
 * per-tick logic; other ravagers run unchanged.
 */
package dev.braritec.rpg.creature.mixin;

import dev.braritec.rpg.creature.VariantKind;
import dev.braritec.rpg.creature.VariantState;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Ravager.class)
abstract class WildRavagerMixin extends Raider {
    protected WildRavagerMixin(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }

    @Inject(method = "aiStep", at = @At("HEAD"), cancellable = true)
    private void forest$keepBuildings(CallbackInfo callback) {
        if (VariantState.kind(this) != VariantKind.WILD_RAVAGER) return;
        // Super reaches Raider.aiStep directly, which is why the mixin extends Raider; the cancel
        // then stops Ravager's own body from running.
        super.aiStep();
        callback.cancel();
    }
}
