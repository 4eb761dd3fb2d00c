// Stand-in for Minecraft's net.minecraft.world.item.equipment.trim.ArmorTrim: the trim material and pattern on armour.
package net.minecraft.world.item.equipment.trim;

import net.minecraft.core.Holder;

public record ArmorTrim(Holder<?> material, Holder<?> pattern) {
}
