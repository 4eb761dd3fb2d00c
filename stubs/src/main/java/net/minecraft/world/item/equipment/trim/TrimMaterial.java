// Stand-in for Minecraft's net.minecraft.world.item.equipment.trim.TrimMaterial: an armour trim material and its name.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.network.chat.Component;

public record TrimMaterial(Component description) {
}
