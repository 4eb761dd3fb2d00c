/*
 * Lets arena code snapshot and restore a player's item cooldowns as NBT.
 */
package dev.braritec.rpg.classarena;

import net.minecraft.nbt.CompoundTag;

/** Bridge implemented by the cooldown mixin. */
public interface ArenaCooldownAccess {
    CompoundTag forestArenaCapture();
    void forestArenaRestore(CompoundTag value);
}
