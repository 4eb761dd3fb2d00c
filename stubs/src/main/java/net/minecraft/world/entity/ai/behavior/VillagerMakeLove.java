// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.VillagerMakeLove: the behaviour that lets two villagers breed.
package net.minecraft.world.entity.ai.behavior;

public class VillagerMakeLove {
}
