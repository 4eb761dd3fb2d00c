// Stand-in for Minecraft's UseDuration item model property.
package net.minecraft.client.renderer.item.properties.numeric;

public class UseDuration {
}
