/*
 * Wraps another biome source and swaps some of its biomes for the forest, vale and saline biomes.
 * The swap depends on climate noise. For each quart position, selectBiome samples the climate once
 * and takes the delegate's biome. ForestBiomeSelection then decides, using the three thresholds,
 * whether to keep that biome or replace it. The thresholds come from the codec, with defaults, and
 * are range-checked again in the constructor.
 */
package dev.braritec.rpg.worldgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;

public final class ForestBiomeSource extends BiomeSource {
	/**
	 * The thresholds are optional and bounded to [-2, 2]. If absent they default to -0.25
	 * weirdness, 0.15 erosion and 0.35 humidity.
	 */
	public static final MapCodec<ForestBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			BiomeSource.CODEC.fieldOf("delegate").forGetter(source -> source.delegate),
			Biome.CODEC.fieldOf("forest").forGetter(source -> source.forest),
			Biome.CODEC.fieldOf("vale").forGetter(source -> source.vale),
			Biome.CODEC.fieldOf("saline").forGetter(source -> source.saline),
			Codec.floatRange(-2F, 2F).optionalFieldOf("forest_weirdness_min", -0.25F).forGetter(source -> source.forestMinimum),
			Codec.floatRange(-2F, 2F).optionalFieldOf("vale_erosion_min", 0.15F).forGetter(source -> source.valeMinimum),
			Codec.floatRange(-2F, 2F).optionalFieldOf("salt_humidity_max", 0.35F).forGetter(source -> source.saltMaximum))
			.apply(instance, ForestBiomeSource::new));

	private final BiomeSource delegate;
	private final Holder<Biome> forest;
	private final Holder<Biome> vale;
	private final Holder<Biome> saline;
	private final float forestMinimum;
	private final float valeMinimum;
	private final float saltMaximum;

	public ForestBiomeSource(BiomeSource delegate, Holder<Biome> forest, Holder<Biome> vale,
			Holder<Biome> saline, float forestMinimum, float valeMinimum, float saltMaximum) {
		this.delegate = Objects.requireNonNull(delegate);
		// Directly wrapping another instance of this source is refused.
		if (delegate instanceof ForestBiomeSource) throw new IllegalArgumentException("Nested Forest biome source");
		this.forest = Objects.requireNonNull(forest);
		this.vale = Objects.requireNonNull(vale);
		this.saline = Objects.requireNonNull(saline);
		this.forestMinimum = checked(forestMinimum);
		this.valeMinimum = checked(valeMinimum);
		this.saltMaximum = checked(saltMaximum);
	}

	/**
	 * Rejects NaN, infinities and values outside [-2, 2], including values passed directly to the
	 * constructor without the codec.
	 */
	private static float checked(float value) {
		if (!Float.isFinite(value) || value < -2F || value > 2F)
			throw new IllegalArgumentException("Invalid Forest climate threshold");
		return value;
	}

	@Override
	protected MapCodec<? extends BiomeSource> codec() {
		return CODEC;
	}

	@Override
	protected Stream<Holder<Biome>> collectPossibleBiomes() {
		// The three replacement biomes are added to the delegate's set so they count among this
		// source's possible biomes.
		return Stream.concat(delegate.possibleBiomes().stream(), Stream.of(forest, vale, saline));
	}

	@Override
	public BiomeResolver createResolver(Climate.Sampler sampler) {
		// The delegate's resolver is built once per sampler and reused by every lookup from the
		// returned lambda.
		BiomeResolver fallback = delegate.createResolver(sampler);
		return (quartX, quartY, quartZ) -> selectBiome(quartX, quartY, quartZ, sampler, fallback);
	}

	private Holder<Biome> selectBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler,
			BiomeResolver fallback) {
		Climate.TargetPoint point = sampler.sample(quartX, quartY, quartZ);
		// A multi-noise delegate is queried with the point already sampled, so the climate is not
		// sampled twice. Other delegates go through their own resolver.
		Holder<Biome> original = delegate instanceof MultiNoiseBiomeSource multi
				? multi.getNoiseBiome(point)
				: fallback.getNoiseBiome(quartX, quartY, quartZ);
		// An unregistered biome gives the empty key, which matches no rule and so keeps the
		// original.
		String key = original.unwrapKey().map(value -> value.identifier().toString()).orElse("");
		// Climate values are stored quantized and converted back to floats before they are
		// compared with the thresholds.
		return switch (ForestBiomeSelection.select(key, quartY,
				Climate.unquantizeCoord(point.weirdness()),
				Climate.unquantizeCoord(point.erosion()),
				Climate.unquantizeCoord(point.humidity()),
				forestMinimum, valeMinimum, saltMaximum)) {
			case ORIGINAL -> original;
			case WISHING_FOREST -> forest;
			case SUNLIT_VALE -> vale;
			case SALINE_CAVERNS -> saline;
		};
	}
}
