/*
 * Builds damage sources marked as runic. impact rewraps a native source, and only when its direct
 * entity is a runic projectile that still holds a shot and is not flagged invalid. delayed builds
 * a source with an owner and no direct entity.
 */
package dev.braritec.rpg.industry.turret;

import net.minecraft.core.Holder;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;

public final class RunicDamageSource extends DamageSource {
   private RunicDamageSource(Holder<DamageType> type, Entity direct, Entity owner) {
      super(type, direct, owner);
   }

   public static DamageSource impact(DamageSource nativeSource) {
      if (nativeSource.getDirectEntity() instanceof RunicProjectileCarrier carrier
         && carrier.forest$runicShot() != null
         && !carrier.forest$runicInvalid()) {
         return new RunicDamageSource(nativeSource.typeHolder(), nativeSource.getDirectEntity(), nativeSource.getEntity());
      } else {
         // Throws instead of falling back, so callers must check the carrier before calling.
         throw new IllegalArgumentException("A runic impact needs its actual paid native bottle");
      }
   }

   public static DamageSource delayed(Holder<DamageType> type, Entity actualOwner) {
      // No direct entity is set; actualOwner becomes the causing entity.
      return new RunicDamageSource(type, null, actualOwner);
   }
}
