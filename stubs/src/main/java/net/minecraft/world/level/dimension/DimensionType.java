// Stand-in for Minecraft's net.minecraft.world.level.dimension.DimensionType: a dimension's sky, time, scale and height.
package net.minecraft.world.level.dimension;

import java.nio.file.Path;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.clock.WorldClock;
import net.minecraft.world.level.Level;

public record DimensionType(boolean hasFixedTime, boolean hasSkyLight, boolean hasCeiling, double coordinateScale, int minY, int height, Optional<Holder<WorldClock>> defaultClock) {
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
