// Stand-in for Minecraft's net.minecraft.world.entity.PlayerRideableJumping: a vehicle whose rider charges and lets go of a jump.
package net.minecraft.world.entity;

public interface PlayerRideableJumping {
    boolean canJump();

    /** The server hears of the rider's jump, with its charged power. */
    void handleStartJump(int power);

    void handleStopJump();
}
