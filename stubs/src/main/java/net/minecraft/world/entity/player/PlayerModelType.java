// Stand-in for Minecraft's net.minecraft.world.entity.player.PlayerModelType: the player model shape.
package net.minecraft.world.entity.player;

public enum PlayerModelType {
    SLIM, WIDE
}
