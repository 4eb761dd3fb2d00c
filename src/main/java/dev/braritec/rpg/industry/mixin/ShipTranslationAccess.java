/*
 * Exposes Display's static synced translation data accessor, so other code can read or set an
 * entity's translation vector. Mixin replaces the AssertionError body, so it never runs.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Display;

import org.joml.Vector3fc;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Display.class) public interface ShipTranslationAccess {
    @Accessor("DATA_TRANSLATION_ID") static EntityDataAccessor<Vector3fc> forestDeckTranslation() { throw new AssertionError(); }
}
