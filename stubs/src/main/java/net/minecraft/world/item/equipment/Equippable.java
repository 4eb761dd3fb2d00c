// Stand-in for Minecraft's net.minecraft.world.item.equipment.Equippable: how an item is worn: its slot, sound and asset.
package net.minecraft.world.item.equipment;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EquipmentSlot;

public record Equippable(EquipmentSlot slot, Optional<ResourceKey<EquipmentAsset>> assetId, boolean swappable) {
    public Equippable(EquipmentSlot slot) {
        this(slot, Optional.empty(), true);
    }
}
