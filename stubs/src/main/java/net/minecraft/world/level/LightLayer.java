// Stand-in for Minecraft's net.minecraft.world.level.LightLayer: sky light or block light.
package net.minecraft.world.level;

public enum LightLayer {
    SKY, BLOCK
}
