// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.BuiltinStructures: keys of vanilla structures.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * Only the end city key exists here.
 */
public class BuiltinStructures {
    public static final ResourceKey<Structure> END_CITY = ResourceKey.create(Registries.STRUCTURE, Identifier.withDefaultNamespace("end_city"));
}
