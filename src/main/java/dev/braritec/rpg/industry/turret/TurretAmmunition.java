/*
 * Decides what a turret magazine accepts: only a non-empty splash potion of plain Harming with no
 * custom effects.
 */
package dev.braritec.rpg.industry.turret;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

public final class TurretAmmunition {
   public static boolean accepts(ItemStack stack) {
      if (!stack.isEmpty() && stack.is(Items.SPLASH_POTION)) {
         PotionContents contents = stack.get(DataComponents.POTION_CONTENTS);
         // The stack is rejected when the contents component is missing, the potion is any other
         // potion, or any extra effect is added. The stack count is never checked.
         return contents != null && contents.potion().filter(Potions.HARMING::equals).isPresent() && contents.customEffects().isEmpty();
      } else {
         return false;
      }
   }

   private TurretAmmunition() {
   }
}
