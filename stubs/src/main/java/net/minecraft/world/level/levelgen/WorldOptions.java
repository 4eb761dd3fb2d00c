// Stand-in for Minecraft's net.minecraft.world.level.levelgen.WorldOptions: a world's seed and structure settings.
package net.minecraft.world.level.levelgen;

public record WorldOptions(long seed, boolean generateStructures, boolean generateBonusChest) {
}
