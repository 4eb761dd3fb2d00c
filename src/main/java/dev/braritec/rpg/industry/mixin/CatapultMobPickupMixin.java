/*
 * Applies the catapult pickup gate to mobs. A catapult item, whether it holds a shot or is
 * invalid, is picked up by a mob only if CatapultProjectiles.pickup allows it.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.siege.catapult.CatapultCarrier;
import dev.braritec.rpg.industry.siege.catapult.CatapultProjectiles;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Mob.class)
abstract class CatapultMobPickupMixin {
    @Inject(method = "pickUpItem", at = @At("HEAD"), cancellable = true)
    private void checkpoint(ServerLevel level, ItemEntity item, CallbackInfo ci) {
        // This cast always succeeds, because the item mixin makes every ItemEntity implement
        // CatapultCarrier.
        CatapultCarrier c = (CatapultCarrier) item;
        // Ordinary items skip the check and are picked up as usual.
        if ((c.forest$catapultShot() != null || c.forest$catapultInvalid()) && !CatapultProjectiles.pickup(item)) ci.cancel();
    }
}
