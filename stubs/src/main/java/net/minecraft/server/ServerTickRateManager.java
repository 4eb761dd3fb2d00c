// Stand-in for Minecraft's net.minecraft.server.ServerTickRateManager: the server's tick rate.
package net.minecraft.server;

public class ServerTickRateManager {
    private float tickrate = 20.0F;

    public float tickrate() {
        return tickrate;
    }

    public void setTickRate(float tickrate) {
        this.tickrate = tickrate;
    }
}
