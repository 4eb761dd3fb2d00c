// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement: an element of a jigsaw template pool.
package net.minecraft.world.level.levelgen.structure.pools;

public abstract class StructurePoolElement {
}
