// Stand-in for Minecraft's net.minecraft.network.protocol.PacketUtils: makes packet handling run on the processor's thread.
package net.minecraft.network.protocol;

import net.minecraft.network.PacketListener;
import net.minecraft.network.PacketProcessor;

public class PacketUtils {
    public static <T extends PacketListener> void ensureRunningOnSameThread(Packet<T> packet, T listener, PacketProcessor processor) {
        if (!processor.isSameThread()) {
            processor.schedule(() -> packet.handle(listener));
            throw RunningOnDifferentThreadException.RUNNING_ON_DIFFERENT_THREAD;
        }
    }
}
