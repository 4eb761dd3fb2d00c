// Stand-in for Minecraft's DeltaTracker: keeps the partial tick.
package net.minecraft.client;

public class DeltaTracker {
    private float partialTick;

    public DeltaTracker(float partialTick) {
        this.partialTick = partialTick;
    }

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }
}
