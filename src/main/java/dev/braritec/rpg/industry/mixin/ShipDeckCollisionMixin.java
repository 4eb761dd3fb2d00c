/*
 * Appends ship deck collision shapes to the list returned by EntityGetter.getEntityCollisions, so
 * moving entities collide with decks as with other entity shapes.
 */
package dev.braritec.rpg.industry.mixin;

import dev.braritec.rpg.industry.naval.ShipDeck;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.EntityGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Adds ship deck shapes to entity collision queries. */
@Mixin(EntityGetter.class)
interface ShipDeckCollisionMixin {
    @Inject(method = "getEntityCollisions", at = @At("RETURN"), cancellable = true)
    private void forest$deck(Entity mover, AABB query, CallbackInfoReturnable<List<VoxelShape>> ci) {
        // The target is an interface; only implementors that are a Level get deck shapes.
        if (!(this instanceof Level level)) return;
        List<VoxelShape> extra = ShipDeck.collisions(level, mover, query);
        if (!extra.isEmpty()) {
            // The vanilla result is copied into a new ArrayList before adding, since the returned
            // list may not be modifiable; with no extra shapes the original list is returned
            // untouched.
            List<VoxelShape> all = new ArrayList<>(ci.getReturnValue());
            all.addAll(extra);
            ci.setReturnValue(all);
        }
    }
}
