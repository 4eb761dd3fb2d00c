/*
 * Wraps a dimension's own biome source and swaps some of its biomes for living, progress and
 * linked biomes, so those biomes count among the possible biomes and get their features. For each
 * quart, getNoiseBiome takes the base biome and asks, in this order, LivingBiomes.select,
 * ProgressBiomes.select and LinkedTerrain.select at the quart's block position; the first answer
 * wins and no answer keeps the base biome. Every choice depends only on seed, dimension, base
 * biome and position, so it matches what LinkedTerrain, ProgressTerrain and LivingTerrain decide
 * for the same column. The with methods return a new source and never change this one.
 */
package dev.braritec.rpg.industry.linked;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.braritec.rpg.endgame.EndEcosystem;
import dev.braritec.rpg.worldgen.LivingBiomes;
import dev.braritec.rpg.worldgen.ProgressBiomes;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

public final class LinkedBiomeSource extends BiomeSource {
    /**
     * Progress and living lists are optional, so a source saved before they existed still loads.
     */
    public static final MapCodec<LinkedBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            BiomeSource.CODEC.fieldOf("base").forGetter(source -> source.base),
            Biome.CODEC.listOf().fieldOf("linked").forGetter(source -> source.linked),
            Codec.LONG.fieldOf("seed").forGetter(source -> source.seed),
            Codec.STRING.fieldOf("dimension").forGetter(source -> source.dimension),
            Biome.CODEC.listOf().optionalFieldOf("progress", List.of()).forGetter(source -> source.progress),
            Biome.CODEC.listOf().optionalFieldOf("living", List.of()).forGetter(source -> source.living))
            .apply(instance, LinkedBiomeSource::new));

    private final BiomeSource base;
    /**
     * linked follows LinkedCatalog.BIOMES, progress follows ProgressBiomes.IDS and living follows
     * LivingBiomes.IDS, because the select methods answer with an index or name in that order.
     */
    private final List<Holder<Biome>> linked;
    private final List<Holder<Biome>> progress;
    private final List<Holder<Biome>> living;
    private final long seed;
    private final String dimension;
    private final Map<String, Holder<Biome>> byName = new HashMap<>();

    public LinkedBiomeSource(BiomeSource base, List<Holder.Reference<Biome>> linked, long seed, String dimension,
            List<Holder.Reference<Biome>> progress) {
        this(base, List.<Holder<Biome>>copyOf(linked), seed, dimension, List.<Holder<Biome>>copyOf(progress), List.of());
    }

    private LinkedBiomeSource(BiomeSource base, List<Holder<Biome>> linked, long seed, String dimension,
            List<Holder<Biome>> progress, List<Holder<Biome>> living) {
        this.base = Objects.requireNonNull(base);
        // Wrapping a linked source again would apply every swap twice; the inner base is used
        // instead.
        if (base instanceof LinkedBiomeSource) throw new IllegalArgumentException("Nested linked biome source");
        this.linked = List.copyOf(linked);
        this.seed = seed;
        this.dimension = dimension;
        this.progress = List.copyOf(progress);
        this.living = List.copyOf(living);
        // "braritec_rpg:linked_spore_groves" is stored as "spore_groves", the name select returns.
        for (Holder<Biome> biome : this.linked) {
            biome.unwrapKey().ifPresent(key -> {
                String path = key.identifier().getPath();
                byName.put(path.startsWith("linked_") ? path.substring(7) : path, biome);
            });
        }
    }

    public LinkedBiomeSource withProgress(List<Holder.Reference<Biome>> progress) {
        return new LinkedBiomeSource(base, linked, seed, dimension, List.<Holder<Biome>>copyOf(progress), living);
    }

    public LinkedBiomeSource withLiving(List<Holder.Reference<Biome>> living) {
        return new LinkedBiomeSource(base, linked, seed, dimension, progress, List.<Holder<Biome>>copyOf(living));
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return Stream.of(base.possibleBiomes().stream(), linked.stream(), progress.stream(), living.stream()).flatMap(s -> s);
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        Holder<Biome> original = base.getNoiseBiome(quartX, quartY, quartZ, sampler);
        // An unkeyed biome gives "", which matches no rule and keeps the original.
        String key = original.unwrapKey().map(k -> k.identifier().toString()).orElse("");
        int x = quartX << 2, y = quartY << 2, z = quartZ << 2;
        int index = LivingBiomes.select(key, dimension, x, y, z, seed);
        if (index >= 0 && index < living.size() && LivingBiomes.inDimension(index, dimension)) return living.get(index);
        index = ProgressBiomes.select(key, dimension, x, y, z, seed);
        if (index >= 0 && index < progress.size()) return progress.get(index);
        // LinkedTerrain.apply only rewrites outer End chunks, so the source keeps the same limit.
        if (dimension.equals("minecraft:the_end") && !EndEcosystem.isOuterEnd(new ChunkPos(x >> 4, z >> 4))) return original;
        String selected = LinkedTerrain.select(key, dimension, y, LinkedTerrain.cell(seed, x, z));
        Holder<Biome> replacement = selected == null ? null : byName.get(selected);
        return replacement == null ? original : replacement;
    }
}
