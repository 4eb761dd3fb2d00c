// Stand-in for Minecraft's net.minecraft.network.codec.StreamMemberEncoder: a value that writes itself to a buffer.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
