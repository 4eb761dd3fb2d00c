/*
 * Reroutes vanilla enchantment lookups so that they see the runic view of the gear belonging to
 * the acting entity, and then clamps several of the results. The HEAD variable swaps replace the
 * stack argument before vanilla reads it. For weapon-damage lookups this happens only on direct
 * hits. For fishing the owner is taken from the hook projectile, and for crossbow and trident
 * lookups the holder is used. The RETURN injections run after vanilla has computed its value. They
 * chain that value through RunicCombat, or cap it with values from RunicArtRules.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.enchanting.RunicCombat;
import dev.braritec.rpg.enchanting.RunicEquipment;
import dev.braritec.rpg.industry.mastery.RunicArtRules;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Routes vanilla enchantment queries for weapons and tools through the runic
 * view of the acting entity's equipment, and bounds the resulting values by
 * the runic art rules.
 */
@Mixin(EnchantmentHelper.class)
abstract class RunicActionEquipmentMixin {
    /**
     * Replaces the weapon stack for the whole method body, so every enchantment lookup inside
     * these vanilla methods reads the runic view.
     */
    @ModifyVariable(method = {"modifyDamage", "modifyKnockback", "modifyArmorEffectiveness", "modifyFallBasedDamage"},
            at = @At("HEAD"), argsOnly = true)
    private static ItemStack forest$combatEquipment(ItemStack item, ServerLevel level, ItemStack weapon,
            Entity target, DamageSource source, float base) {
        // Indirect damage keeps the plain stack, because RunicCombat.direct rejects it. On a
        // direct hit the view is built for the attacker that source.getEntity() returns.
        return RunicCombat.direct(source) ? RunicCombat.view(item, source.getEntity()) : item;
    }

    @ModifyVariable(method = {"getFishingLuckBonus", "getFishingTimeReduction"}, at = @At("HEAD"),
            argsOnly = true)
    private static ItemStack forest$utilityEquipment(ItemStack item, ServerLevel level, ItemStack tool,
            Entity hook) {
        // A fishing hook is a Projectile, so the owner of the hook is the entity whose runes
        // count. Any other entity is used as it is.
        Entity owner = hook instanceof Projectile projectile ? projectile.getOwner() : hook;
        return RunicCombat.view(item, owner);
    }

    @ModifyVariable(method = {"modifyCrossbowChargingTime", "getTridentSpinAttackStrength"},
            at = @At("HEAD"), argsOnly = true)
    private static ItemStack forest$heldEquipment(ItemStack item, ItemStack weapon, LivingEntity entity) {
        return RunicCombat.view(item, entity);
    }

    /**
     * Runs on every return of modifyDamage and passes the vanilla total through
     * RunicCombat.damage.
     */
    @Inject(method = "modifyDamage", at = @At("RETURN"), cancellable = true)
    private static void forest$powerOnMelee(ServerLevel level, ItemStack item, Entity target,
            DamageSource source, float base, CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(RunicCombat.damage(level, item, target, source, cir.getReturnValue()));
    }

    /**
     * The vanilla projectile count is passed through RunicCombat.projectiles, with the runic view
     * of the launcher in the shooter's hands.
     */
    @Inject(method = "processProjectileCount", at = @At("RETURN"), cancellable = true)
    private static void forest$boundedVolley(ServerLevel level, ItemStack launcher, Entity shooter, int base,
            CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(
                RunicCombat.projectiles(RunicCombat.view(launcher, shooter), level, cir.getReturnValue()));
    }

    @Inject(method = "processProjectileSpread", at = @At("RETURN"), cancellable = true)
    private static void forest$boundedSpread(ServerLevel level, ItemStack launcher, Entity shooter, float base,
            CallbackInfoReturnable<Float> cir) {
        int grade = RunicEquipment.level(RunicCombat.view(launcher, shooter), level, "multishot");
        if (grade > 0) {
            // Interpolates linearly with the multishot grade. Grade 1 gives 10.0, and grade 50
            // gives (10 - (10 - min) * 49 / 49), which equals volleySpreadMinimum. Grade 0 keeps
            // the vanilla spread.
            cir.setReturnValue((float) (10.0 - (10.0 - RunicArtRules.get().volleySpreadMinimum())
                    * (grade - 1) / 49.0));
        }
    }

    @Inject(method = "modifyCrossbowChargingTime", at = @At("RETURN"), cancellable = true)
    private static void forest$chargingFloor(ItemStack launcher, LivingEntity shooter, float base,
            CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue(RunicCombat.crossbow(launcher, shooter, cir.getReturnValue()));
    }

    /**
     * Math.min passes lower vanilla strengths through unchanged and caps stronger ones at
     * maximumTridentStrength.
     */
    @Inject(method = "getTridentSpinAttackStrength", at = @At("RETURN"), cancellable = true)
    private static void forest$spinLimit(ItemStack trident, LivingEntity entity,
            CallbackInfoReturnable<Float> cir) {
        cir.setReturnValue((float) Math.min(RunicArtRules.get().maximumTridentStrength(), cir.getReturnValue()));
    }

    @Inject(method = "getFishingTimeReduction", at = @At("RETURN"), cancellable = true)
    private static void forest$fishingFloor(ServerLevel level, ItemStack rod, Entity hook,
            CallbackInfoReturnable<Float> cir) {
        // The effective lure grade is the higher of two values: the one on the rod and the one
        // read from the owner's own equipment.
        int grade = RunicEquipment.level(rod, level, "lure");
        Entity owner = hook instanceof Projectile projectile ? projectile.getOwner() : hook;
        if (owner instanceof LivingEntity user) {
            grade = Math.max(grade, RunicEquipment.level(user, "lure"));
        }
        double limit = RunicArtRules.get().maximumFishingReduction();
        // Grades 0 to 3 keep the vanilla reduction, capped at the limit. Higher grades replace it
        // with a curve.
        if (grade > 3) {
            // The square-root curve starts near 15 and reaches the limit at grade 50. Grade 4
            // gives 15 + (limit - 15) * sqrt(1/47). Grades above 50 are clamped to 50, so they
            // also give exactly the limit.
            cir.setReturnValue((float) (15.0 + (limit - 15.0)
                    * Math.sqrt((Math.min(50, grade) - 3) / 47.0)));
        } else {
            cir.setReturnValue((float) Math.min(limit, cir.getReturnValue()));
        }
    }
}
