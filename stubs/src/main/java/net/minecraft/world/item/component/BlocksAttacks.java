// Stand-in for Minecraft's net.minecraft.world.item.component.BlocksAttacks: how an item (a shield) blocks attacks.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.Optional;

public record BlocksAttacks(float blockDelaySeconds, float disableCooldownScale, List<DamageReduction> damageReductions,
        ItemDamageFunction itemDamage, Optional<?> bypassedBy, Optional<?> blockSound, Optional<?> disableSound) {
    public int blockDelayTicks() {
        return Math.round(blockDelaySeconds * 20.0F);
    }

    public record DamageReduction(float horizontalBlockingAngle, Optional<Object> type, float base, float factor) {
    }

    public record ItemDamageFunction(float threshold, float base, float factor) {
        public int apply(float damage) {
            return damage < threshold ? 0 : (int) Math.floor(base + factor * damage);
        }
    }
}
