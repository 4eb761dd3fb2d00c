// Stand-in for Minecraft's net.minecraft.world.item.component.AttackRange: the reach of an attack with an item.
package net.minecraft.world.item.component;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public record AttackRange(float minRange, float maxRange, float hitboxMargin, float mobFactor) {
    public float effectiveMinRange(LivingEntity entity) {
        return entity instanceof Player ? minRange : minRange * mobFactor;
    }

    public float effectiveMaxRange(LivingEntity entity) {
        return entity instanceof Player ? maxRange : maxRange * mobFactor;
    }
}
