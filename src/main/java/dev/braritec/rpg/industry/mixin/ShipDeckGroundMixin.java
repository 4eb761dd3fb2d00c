/*
 * Adjusts the server's no-blocks-around check on player movement. When vanilla finds nothing near
 * the entity, nearby ship roots are searched, and any deck that supports the entity turns the
 * answer to false.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.naval.ShipDeck;
import dev.braritec.rpg.industry.naval.ShipService;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.decoration.ArmorStand;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Treats an entity supported by a ship deck as standing on something. */
@Mixin(ServerGamePacketListenerImpl.class)
abstract class ShipDeckGroundMixin {
    @Inject(method = "noBlocksAround", at = @At("RETURN"), cancellable = true)
    private void forest$realSupport(Entity entity, CallbackInfoReturnable<Boolean> ci) {
        if (!ci.getReturnValueZ()) return;
        // The search box grows by a full deck reach horizontally and 13 vertically; only armor
        // stands passing ShipService.root are returned, and the first supporting deck ends the
        // search.
        for (ArmorStand root : entity.level().getEntitiesOfClass(ArmorStand.class,
                entity.getBoundingBox().inflate(ShipDeck.DECK_REACH, 13, ShipDeck.DECK_REACH), ShipService::root))
            if (ShipDeck.supported(root, entity)) { ci.setReturnValue(false); return; }
    }
}
