// Stand-in for Minecraft's FocusNavigationEvent.
package net.minecraft.client.gui.navigation;

public interface FocusNavigationEvent {
}
