// Stand-in for Minecraft's net.minecraft.world.entity.HumanoidArm: the arm a humanoid uses.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT;
}
