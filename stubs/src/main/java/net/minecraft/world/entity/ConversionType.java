// Stand-in for Minecraft's net.minecraft.world.entity.ConversionType: how a mob converts.
package net.minecraft.world.entity;

public enum ConversionType {
    SINGLE, SPLIT_ON_DEATH;
}
