// Stand-in for Minecraft's moon phase value read through environment attributes.
package net.minecraft.world.attribute;

public record MoonPhase(int index) {
}
