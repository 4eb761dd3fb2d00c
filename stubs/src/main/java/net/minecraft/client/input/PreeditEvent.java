// Stand-in for Minecraft's PreeditEvent: text being composed by an input method.
package net.minecraft.client.input;

public record PreeditEvent(String fullText, int caretPosition) {
}
