// Stand-in for Minecraft's net.minecraft.world.item.component.DyedItemColor: the dyed colour of an item.
package net.minecraft.world.item.component;

public record DyedItemColor(int rgb) {
}
