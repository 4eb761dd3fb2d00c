// Stand-in for Minecraft's net.minecraft.world.level.levelgen.presets.WorldPreset: a named set of dimensions for new worlds.
package net.minecraft.world.level.levelgen.presets;

public class WorldPreset {
}
