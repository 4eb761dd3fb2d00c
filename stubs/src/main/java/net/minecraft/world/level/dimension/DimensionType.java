// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType: a dimension's sky, time, scale and height.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.level.Level;

public record DimensionType(boolean hasFixedTime, boolean hasSkyLight, boolean hasCeiling, double coordinateScale, int minY, int height, Optional<Holder<WorldClock>> defaultClock) {
    /** A dimension type file: the sky, time, scale and height the stand-in keeps (the rest is the client's look and the host's rules). */
    public static final com.mojang.serialization.Codec<DimensionType> DIRECT_CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(instance -> instance.group(
            com.mojang.serialization.Codec.LONG.optionalFieldOf("fixed_time").forGetter(type -> type.hasFixedTime() ? Optional.of(6000L) : Optional.empty()),
            com.mojang.serialization.Codec.BOOL.fieldOf("has_skylight").forGetter(DimensionType::hasSkyLight),
            com.mojang.serialization.Codec.BOOL.fieldOf("has_ceiling").forGetter(DimensionType::hasCeiling),
            com.mojang.serialization.Codec.DOUBLE.fieldOf("coordinate_scale").forGetter(DimensionType::coordinateScale),
            com.mojang.serialization.Codec.INT.fieldOf("min_y").forGetter(DimensionType::minY),
            com.mojang.serialization.Codec.INT.fieldOf("height").forGetter(DimensionType::height))
            .apply(instance, (fixedTime, skyLight, ceiling, scale, minY, height) ->
                    new DimensionType(fixedTime.isPresent(), skyLight, ceiling, scale, minY, height, Optional.empty())));
    public static final com.mojang.serialization.Codec<Holder<DimensionType>> CODEC =
            net.minecraft.resources.RegistryFileCodec.create(net.minecraft.core.registries.Registries.DIMENSION_TYPE, DIRECT_CODEC);

    public static double getTeleportationScale(DimensionType from, DimensionType to) {
        return from.coordinateScale() / to.coordinateScale();
    }

    public static Path getStorageFolder(ResourceKey<Level> dimension, Path worldFolder) {
        if (dimension.equals(Level.OVERWORLD)) return worldFolder;
        if (dimension.equals(Level.NETHER)) return worldFolder.resolve("DIM-1");
        if (dimension.equals(Level.END)) return worldFolder.resolve("DIM1");
        return worldFolder.resolve("dimensions").resolve(dimension.identifier().getNamespace()).resolve(dimension.identifier().getPath());
    }
}
