// Stand-in for Minecraft's net.minecraft.network.codec.StreamEncoder: writes a value to a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
