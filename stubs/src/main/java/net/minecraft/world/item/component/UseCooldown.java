// Stand-in for Minecraft's net.minecraft.world.item.component.UseCooldown: the cooldown after using an item.
package net.minecraft.world.item.component;

import java.util.Optional;
import net.minecraft.resources.Identifier;

public record UseCooldown(float seconds, Optional<Identifier> cooldownGroup) {
    public UseCooldown(float seconds) {
        this(seconds, Optional.empty());
    }

    public int ticks() {
        return (int) (seconds * 20.0F);
    }
}
