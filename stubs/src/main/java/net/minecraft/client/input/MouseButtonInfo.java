// Stand-in for Minecraft's MouseButtonInfo: a mouse button and modifiers.
package net.minecraft.client.input;

public record MouseButtonInfo(int button, int modifiers) {
}
