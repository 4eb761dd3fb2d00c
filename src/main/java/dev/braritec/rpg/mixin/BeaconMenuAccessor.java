/*
 * Mixin accessor interface; code casts a BeaconMenu to it to read the access field.
 */
package dev.braritec.rpg.mixin;

import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the beacon menu's private level access. */
@Mixin(BeaconMenu.class)
public interface BeaconMenuAccessor {
    /**
     * Returns the menu's ContainerLevelAccess, which carries the beacon's level and position.
     */
    @Accessor("access")
    ContainerLevelAccess braritecRpg$getAccess();
}
