/*
 * Lets ItemCooldowns save and restore a player's active cooldowns through ArenaCooldownAccess. A
 * capture stores each cooldown's remaining ticks under its identifier string, and a restore
 * replaces every current cooldown with the saved set.
 */
package dev.braritec.rpg.classarena.mixin;

import dev.braritec.rpg.classarena.ArenaCooldownAccess;

import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemCooldowns;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;

@Mixin(ItemCooldowns.class)
abstract class ArenaCooldownMixin implements ArenaCooldownAccess {
    @Shadow @Final private Map<Identifier, Object> cooldowns;
    @Shadow private int tickCount;

    @Override
    public CompoundTag forestArenaCapture() {
        CompoundTag state = new CompoundTag();
        cooldowns.forEach((identifier, instance) -> {
            // Remaining ticks equal the end tick minus the current tick. An entry ending at 150
            // when tickCount is 100 is stored as 50, and entries already expired are left out.
            int remaining = ((ArenaCooldownInstanceAccess) instance).forestArenaEnd() - tickCount;
            if (remaining > 0) state.putInt(identifier.toString(), remaining);
        });
        return state;
    }

    @Override
    public void forestArenaRestore(CompoundTag state) {
        ItemCooldowns self = (ItemCooldowns) (Object) this;
        // The keys are copied first because removeCooldown changes the map being looped over.
        // Clearing everything first makes the result match the snapshot exactly.
        for (Identifier identifier : List.copyOf(cooldowns.keySet()))
            self.removeCooldown(identifier);
        // Each saved remainder becomes a new cooldown that starts now. A missing value falls back
        // to 0.
        for (String key : state.keySet())
            self.addCooldown(Identifier.parse(key), state.getIntOr(key, 0));
    }
}
