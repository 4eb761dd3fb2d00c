// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacedFeature: a feature with its placement steps.
package net.minecraft.world.level.levelgen.placement;

import java.util.List;
import net.minecraft.world.level.levelgen.feature.Feature;

public record PlacedFeature(Feature feature, List<PlacementModifier> placement) {
}
