/*
 * Once a second on the server, re-evaluates freshness for dropped item stacks that carry a
 * freshness mark, and replaces the entity's stack when normalization changes it.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.nutrition.Freshness;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemEntity.class)
abstract class FreshnessDroppedItemMixin {
    @Inject(method = "tick", at = @At("HEAD"))
    private void forest$ordinaryExpiredBatch(CallbackInfo ci) {
        ItemEntity entity = (ItemEntity) (Object) this;
        // tickCount % 20 limits the check to every twentieth tick, for example ticks 0, 20 and 40;
        // client levels and unmarked stacks are skipped.
        if (entity.tickCount % 20 == 0 && entity.level() instanceof ServerLevel level
                && Freshness.marked(entity.getItem())) {
            // Normalization works on a copy, and setItem is called only when normalize reports a
            // change, so an unchanged stack is left in place.
            ItemStack copy = entity.getItem().copy();
            if (Freshness.normalize(level.getServer(), copy)) entity.setItem(copy);
        }
    }
}
