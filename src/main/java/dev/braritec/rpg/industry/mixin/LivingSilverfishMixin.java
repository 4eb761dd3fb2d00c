/*
 * Gives silverfish a distraction goal at goal registration and runs a per-tick colony hook from
 * `LivingAmbient`.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.living.LivingAmbient;
import dev.braritec.rpg.industry.living.SilverfishDistractionGoal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Silverfish;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Silverfish.class)
abstract class LivingSilverfishMixin extends Monster {
    /**
     * Extending `Monster` gives access to `goalSelector`. This constructor only satisfies the
     * compiler, since mixin constructors are not merged into the target.
     */
    protected LivingSilverfishMixin(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    @Inject(method = "registerGoals", at = @At("TAIL"))
    private void forest$lure(CallbackInfo callback) {
        // Added after the vanilla goals, at priority 1, where lower numbers are preferred.
        this.goalSelector.addGoal(1, new SilverfishDistractionGoal((Silverfish) (Object) this));
    }

    @Inject(method = "tick", at = @At("TAIL"))
    private void forest$colony(CallbackInfo callback) {
        // Runs after the full vanilla tick each time.
        LivingAmbient.silverfish((Silverfish) (Object) this);
    }
}
