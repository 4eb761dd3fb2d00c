/*
 * Static mixin accessors returning Entity's no-gravity and shared-flags data keys. The bodies only
 * throw because Mixin replaces them at load time.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes Entity's no-gravity and shared-flags data accessors. */
@Mixin(Entity.class)
public interface ShipBaseDataAccess {
    @Accessor("DATA_NO_GRAVITY")
    static EntityDataAccessor<Boolean> forestShipNoGravity() { throw new AssertionError(); }

    @Accessor("DATA_SHARED_FLAGS_ID")
    static EntityDataAccessor<Byte> forestShipFlags() { throw new AssertionError(); }
}
