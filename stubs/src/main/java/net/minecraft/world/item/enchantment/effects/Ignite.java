// Stand-in for Minecraft's net.minecraft.world.item.enchantment.effects.Ignite: the enchantment effect that sets targets on fire.
package net.minecraft.world.item.enchantment.effects;

import net.minecraft.world.item.enchantment.LevelBasedValue;

public record Ignite(LevelBasedValue duration) {
}
