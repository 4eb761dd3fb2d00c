// Stand-in for Minecraft's net.minecraft.world.item.ItemCooldowns: cooldowns per group id, counted in ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.UseCooldown;

/**
 * Tracks cooldowns per group by tick count, but unlike Minecraft's ItemCooldowns, adding, expiring
 * or removing a cooldown here calls no onCooldownStarted or onCooldownEnded hook.
 */
public class ItemCooldowns {
    private final Map<Identifier, Object> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(ItemStack stack) {
        return getCooldownPercent(stack, 0.0F) > 0.0F;
    }

    public float getCooldownPercent(ItemStack stack, float partialTick) {
        Object o = cooldowns.get(getCooldownGroup(stack));
        if (!(o instanceof CooldownInstance c)) return 0.0F;
        float total = c.endTime() - c.startTime();
        float left = c.endTime() - (tickCount + partialTick);
        return total <= 0 ? 0.0F : Math.max(0.0F, Math.min(1.0F, left / total));
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(o -> o instanceof CooldownInstance c && c.endTime() <= tickCount);
    }

    public Identifier getCooldownGroup(ItemStack stack) {
        UseCooldown cooldown = stack.get(DataComponents.USE_COOLDOWN);
        Identifier item = BuiltInRegistries.ITEM.getKey(stack.getItem());
        return cooldown == null ? item : cooldown.cooldownGroup().orElse(item);
    }

    public void addCooldown(ItemStack stack, int ticks) {
        addCooldown(getCooldownGroup(stack), ticks);
    }

    public void addCooldown(Identifier group, int ticks) {
        cooldowns.put(group, new CooldownInstance(tickCount, tickCount + ticks));
    }

    public void removeCooldown(Identifier group) {
        cooldowns.remove(group);
    }

    record CooldownInstance(int startTime, int endTime) {
    }
}
