// Stand-in for Minecraft's net.minecraft.world.item.enchantment.effects.Ignite: the enchantment effect that sets targets on fire.
package net.minecraft.world.item.enchantment.effects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.enchantment.EnchantedItemInUse;
import net.minecraft.world.item.enchantment.LevelBasedValue;
import net.minecraft.world.phys.Vec3;

public record Ignite(LevelBasedValue duration) {
    public void apply(ServerLevel level, int enchantmentLevel, EnchantedItemInUse item, Entity entity, Vec3 origin) {
        entity.igniteForSeconds(duration.calculate(enchantmentLevel));
    }
}
