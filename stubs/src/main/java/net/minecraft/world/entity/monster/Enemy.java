// Stand-in for Minecraft's net.minecraft.world.entity.monster.Enemy: an interface entities implement.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
