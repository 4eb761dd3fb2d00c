// Stand-in for Minecraft's net.minecraft.world.item.component.Consumable: how long an item takes to consume and how it animates.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.ItemUseAnimation;
import net.minecraft.world.item.consume_effects.ConsumeEffect;

public record Consumable(float consumeSeconds, ItemUseAnimation animation, boolean hasConsumeParticles, List<ConsumeEffect> onConsumeEffects) {
    public int consumeTicks() {
        return (int) (consumeSeconds * 20.0F);
    }
}
