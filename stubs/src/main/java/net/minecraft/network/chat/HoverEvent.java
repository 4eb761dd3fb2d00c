// Stand-in for Minecraft's net.minecraft.network.chat.HoverEvent: what hovering a text shows.
package net.minecraft.network.chat;

public interface HoverEvent {
    record ShowText(Component value) implements HoverEvent {
    }
}
