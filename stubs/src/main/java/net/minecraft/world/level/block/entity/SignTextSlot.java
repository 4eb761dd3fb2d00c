// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignTextSlot
package net.minecraft.world.level.block.entity;

public enum SignTextSlot {
    FRONT, BACK;
}
