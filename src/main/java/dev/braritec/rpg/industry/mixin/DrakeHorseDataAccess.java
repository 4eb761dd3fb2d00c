/*
 * Exposes AbstractHorse's private static DATA_ID_FLAGS data accessor.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.animal.equine.AbstractHorse;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractHorse.class)
public interface DrakeHorseDataAccess {
    @Accessor("DATA_ID_FLAGS")
    static EntityDataAccessor<Byte> forestDrakeHorseFlags() {
        // Mixin replaces this body, so the throw only guards against calling it when the accessor
        // was not applied.
        throw new AssertionError();
    }
}
