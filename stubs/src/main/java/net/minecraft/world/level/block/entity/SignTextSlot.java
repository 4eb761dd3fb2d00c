// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignTextSlot: front or back of a sign.
package net.minecraft.world.level.block.entity;

public enum SignTextSlot {
    FRONT, BACK;
}
