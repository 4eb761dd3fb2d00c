/*
 * Turns enchantment grades into combat numbers. These are extra melee damage from the attacker's
 * power grade on direct hits, fire duration, multishot volley size and quick-charge time, each
 * flat or linear at low grades and square-root-shaped above, with grades counted only up to 50. A
 * per-thread flag marks whether the supplied defence calculation is PvP.
 */
package dev.braritec.rpg.enchanting;

import dev.braritec.rpg.industry.artifact.ArtifactRuntime;
import dev.braritec.rpg.industry.mastery.RunicArtRules;
import dev.braritec.rpg.industry.spell.SpellDamage;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Combat adapters for vanilla enchantments. */
public final class RunicCombat {
  public static ItemStack view(ItemStack actual, Entity actor) {
    return actor instanceof LivingEntity living ? RunicEquipment.workTool(actual, living) : actual;
  }

  /**
   * Direct means the attacker and the direct entity are the same, which excludes projectiles;
   * thorns, magic, artifact and spell damage are excluded too.
   */
  public static boolean direct(DamageSource source) {
    return source.getEntity() != null && source.getEntity() == source.getDirectEntity()
        && !source.is(DamageTypes.THORNS) && !source.is(DamageTypes.MAGIC) && !source.is(DamageTypes.INDIRECT_MAGIC)
        && !source.is(ArtifactRuntime.DAMAGE) && !SpellDamage.active(source);
  }

  public static float damage(ServerLevel level, ItemStack weapon, Entity victim, DamageSource source,
      float result) {
    if (direct(source) && source.getEntity() instanceof LivingEntity attacker) {
      int power = RunicEquipment.actionLevel(attacker, "power");
      // Power 3 adds 0.5 + 0.5 * 3 = 2.0.
      if (power > 0) result += (float) (0.5 + 0.5 * effective(power));
    }
    return result;
  }

  public static double effective(int grade) {
    // Grade 9 gives 5 + 2 * harmonicGrowth.
    return grade <= 5 ? grade : 5.0 + Math.sqrt(Math.min(50, grade) - 5) * RunicArtRules.get().harmonicGrowth();
  }

  /**
   * Grade 26 adds sqrt(24/48), about 0.71, of the gap between second and maximum seconds; grade 50
   * reaches the maximum.
   */
  public static float fireSeconds(int grade) {
    RunicArtRules r = RunicArtRules.get();
    return grade <= 1 ? r.fireInitialSeconds()
        : grade == 2 ? (float) r.fireSecondSeconds()
            : (float) (r.fireSecondSeconds() + (r.fireMaximumSeconds() - r.fireSecondSeconds())
                * Math.sqrt((Math.min(50, grade) - 2) / 48.0));
  }

  public static int volley(int grade) {
    RunicArtRules r = RunicArtRules.get();
    // Grade 0 fires 1 and grade 1 fires 3, then 2 more per volleyGradeStep grades, capped at
    // maximumVolley.
    return grade == 0 ? 1 : Math.min(r.maximumVolley(), 3 + 2 * ((grade - 1) / r.volleyGradeStep()));
  }

  public static int projectiles(ItemStack weapon, ServerLevel level, int original) {
    int grade = RunicEquipment.level(weapon, level, "multishot");
    return grade == 0 ? original : volley(grade);
  }

  public static float crossbow(ItemStack actual, LivingEntity owner, float normal) {
    int grade = Math.max(RunicEquipment.level(actual, owner.level(), "quick_charge"), RunicEquipment.level(owner, "quick_charge"));
    RunicArtRules r = RunicArtRules.get();
    // The higher of the item and worn grades counts; grade 11 gives quickChargeMinimum +
    // quickChargeTail / 2.
    return grade <= 3 ? normal : (float) (r.quickChargeMinimum() + r.quickChargeTail() / (1.0 + (grade - 3) / 8.0));
  }

  private static final ThreadLocal<Boolean> PVP_DEFENCE = new ThreadLocal<>();

  public static float defence(boolean pvp, Supplier<Float> action) {
    // Restoring the previous value in finally keeps nested calls and exceptions from leaking the
    // flag.
    Boolean previous = PVP_DEFENCE.get();
    PVP_DEFENCE.set(pvp);
    try {
      return action.get();
    } finally {
      if (previous == null) PVP_DEFENCE.remove();
      else PVP_DEFENCE.set(previous);
    }
  }

  public static boolean pvpDefence() {
    return Boolean.TRUE.equals(PVP_DEFENCE.get());
  }

  private RunicCombat() {}
}
