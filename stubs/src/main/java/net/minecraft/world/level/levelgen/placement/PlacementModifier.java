// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacementModifier: a step of feature placement.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.MapCodec;

public interface PlacementModifier {
    MapCodec<? extends PlacementModifier> codec();
}
