// Stand-in for Minecraft's PlayerTabOverlay.
package net.minecraft.client.gui.components;

public class PlayerTabOverlay {
}
