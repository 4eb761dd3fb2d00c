/*
 * Reads and replaces that owner through a same-named getter and setter pair.
 */
package dev.braritec.rpg.industry.electric;

import java.util.UUID;

/** Stores the owner of the redstone supply carried by a minecart. */
public interface MinecartSupplyOwner {
    UUID forest$redstoneOwner();
    void forest$redstoneOwner(UUID owner);
}
