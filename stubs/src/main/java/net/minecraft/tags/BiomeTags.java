// Stand-in for Minecraft's net.minecraft.tags.BiomeTags: biome tag keys, by id.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

/**
 * Declares only six biome tags, where the game's BiomeTags declares many more in the same way.
 */
public class BiomeTags {
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_FOREST = create("is_forest");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_JUNGLE = create("is_jungle");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_MOUNTAIN = create("is_mountain");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_OCEAN = create("is_ocean");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_RIVER = create("is_river");
    public static final TagKey<net.minecraft.world.level.biome.Biome> IS_TAIGA = create("is_taiga");

    private static TagKey<net.minecraft.world.level.biome.Biome> create(String id) {
        return TagKey.create(Registries.BIOME, Identifier.withDefaultNamespace(id));
    }
}
