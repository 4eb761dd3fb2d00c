/*
 * Exposes the end tick of an ItemCooldowns entry so that ArenaCooldownMixin can turn it into
 * remaining ticks.
 */
package dev.braritec.rpg.classarena.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.world.item.ItemCooldowns$CooldownInstance")
public interface ArenaCooldownInstanceAccess {
    @Accessor("endTime") int forestArenaEnd();
}
