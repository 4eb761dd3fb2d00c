// Stand-in for Minecraft's net.minecraft.world.item.equipment.trim.TrimPattern: an armour trim pattern, its asset and name.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public record TrimPattern(Identifier assetId, Component description) {
}
