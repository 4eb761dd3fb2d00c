// Stand-in for Minecraft's net.minecraft.world.item.component.CookingFuel: how an item burns as cooking fuel, by provider keys.
package net.minecraft.world.item.component;

import net.minecraft.resources.ResourceKey;

public record CookingFuel(ResourceKey<?> time, ResourceKey<?> speed) {
}
