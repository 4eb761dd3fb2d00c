/*
 * Makes one brewing batch use more poisonous potatoes. Before doBrew, the hook decides whether
 * this batch qualifies and records that on the stand. After doBrew, it takes two more potatoes if
 * poison came out.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.utility.UtilityBrewingRecipe;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(BrewingStandBlockEntity.class)
abstract class UtilityBrewMixin {
   /**
    * Holds the before-hook's decision until the after-hook on the same stand reads it.
    */
   @Unique private boolean forest$potatoBatch;

   @Inject(method = "doBrew", at = @At("HEAD"))
   private static void before(ServerLevel level, BlockPos pos, BrewingStandBlockEntity stand, CallbackInfo callback) {
      // Slot 3 is the ingredient slot, and a batch needs at least three potatoes to qualify.
      boolean explosive = stand.getItem(3).is(Items.POISONOUS_POTATO) && stand.getItem(3).getCount() >= 3;
      boolean base = false;
      // One exact awkward potion in any of bottle slots 0 to 2 is enough.
      for (int slot = 0; slot < 3; slot++) base |= UtilityBrewingRecipe.exact(stand.getItem(slot), Potions.AWKWARD);
      ((UtilityBrewMixin)(Object)stand).forest$potatoBatch = explosive && base;
   }

   @Inject(method = "doBrew", at = @At("RETURN"))
   private static void after(ServerLevel level, BlockPos pos, BrewingStandBlockEntity stand, CallbackInfo callback) {
      UtilityBrewMixin self = (UtilityBrewMixin)(Object)stand;
      if (self.forest$potatoBatch) {
         boolean product = false;
         for (int slot = 0; slot < 3; slot++) product |= UtilityBrewingRecipe.exact(stand.getItem(slot), Potions.POISON);
         if (product && stand.getItem(3).is(Items.POISONOUS_POTATO)) {
            // With the vanilla step's use of one, this makes three in total. For example, 5
            // potatoes become 4 in doBrew, then 2 here.
            stand.getItem(3).shrink(2);
            stand.setChanged();
         }
      }
      // Always reset, so a later batch never inherits this one's decision.
      self.forest$potatoBatch = false;
   }
}
