// Stand-in for Minecraft's net.minecraft.world.entity.ContainerUser: an interface entities implement.
package net.minecraft.world.entity;

public interface ContainerUser {
}
