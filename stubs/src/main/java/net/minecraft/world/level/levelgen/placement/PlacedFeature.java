// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacedFeature: a feature with its placement steps.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryFileCodec;
import net.minecraft.world.level.levelgen.feature.ConfiguredFeature;
import net.minecraft.world.level.levelgen.feature.Feature;

public record PlacedFeature(Feature feature, List<PlacementModifier> placement) {
    /** A placed feature file: the configured feature (by id or inline) and its placement steps. */
    public static final Codec<PlacedFeature> DIRECT_CODEC = RecordCodecBuilder.create(instance -> instance.group(
            ConfiguredFeature.CODEC.fieldOf("feature").forGetter(placed -> Holder.direct(new ConfiguredFeature(placed.feature()))),
            PlacementModifier.CODEC.listOf().optionalFieldOf("placement", List.of()).forGetter(PlacedFeature::placement))
            .apply(instance, (feature, placement) -> new PlacedFeature(feature.value().feature(), placement)));
    public static final Codec<Holder<PlacedFeature>> CODEC = RegistryFileCodec.create(Registries.PLACED_FEATURE, DIRECT_CODEC);

    /** Places the feature at each position its placement steps make of the origin, in order; true when any placement placed. */
    public boolean placeWithBiomeCheck(net.minecraft.world.level.WorldGenLevel level, net.minecraft.world.level.chunk.ChunkGenerator generator,
            net.minecraft.util.RandomSource random, net.minecraft.core.BlockPos origin) {
        PlacementContext context = new PlacementContext(level, generator, java.util.Optional.of(this));
        java.util.stream.Stream<net.minecraft.core.BlockPos> positions = java.util.stream.Stream.of(origin);
        for (PlacementModifier modifier : placement) positions = positions.flatMap(pos -> modifier.getPositions(context, random, pos));
        boolean placed = false;
        for (net.minecraft.core.BlockPos pos : positions.toList()) placed |= feature.place(level, generator, random, pos);
        return placed;
    }
}
