// Stand-in for Minecraft's net.minecraft.world.entity.DropChances: the chance for each equipment slot to drop on death.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.Map;

public class DropChances {
    private final Map<EquipmentSlot, Float> chances = new EnumMap<>(EquipmentSlot.class);

    public float byEquipment(EquipmentSlot slot) {
        return chances.getOrDefault(slot, 0.085F);
    }

    public boolean isPreserved(EquipmentSlot slot) {
        return byEquipment(slot) > 1.0F;
    }

    public DropChances withEquipmentChance(EquipmentSlot slot, float chance) {
        chances.put(slot, chance);
        return this;
    }
}
