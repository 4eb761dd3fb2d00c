// Stand-in for Minecraft's net.minecraft.world.level.NaturalSpawner: natural mob spawning (the stand-in spawns nothing by itself).
package net.minecraft.world.level;

public class NaturalSpawner {
}
