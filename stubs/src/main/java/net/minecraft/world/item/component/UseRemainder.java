// Stand-in for Minecraft's net.minecraft.world.item.component.UseRemainder: what an item turns into once used.
package net.minecraft.world.item.component;

import net.minecraft.world.item.ItemStackTemplate;

public record UseRemainder(ItemStackTemplate convertInto) {
}
