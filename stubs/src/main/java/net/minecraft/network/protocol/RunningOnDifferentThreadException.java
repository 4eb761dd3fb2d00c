// Stand-in for Minecraft's net.minecraft.network.protocol.RunningOnDifferentThreadException: thrown after a packet is re-queued on its thread.
package net.minecraft.network.protocol;

public final class RunningOnDifferentThreadException extends RuntimeException {
    public static final RunningOnDifferentThreadException RUNNING_ON_DIFFERENT_THREAD = new RunningOnDifferentThreadException();

    private RunningOnDifferentThreadException() {
        super(null, null, false, false);
    }
}
