// Stand-in for Minecraft's net.minecraft.world.item.equipment.EquipmentAsset: an equipment model asset (a key type).
package net.minecraft.world.item.equipment;

public interface EquipmentAsset {
}
