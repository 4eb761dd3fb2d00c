// Stand-in for Minecraft's net.minecraft.world.level.levelgen.placement.PlacementModifier: a step of feature placement.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import net.minecraft.core.registries.BuiltInRegistries;

public interface PlacementModifier {
    /** A placement step in data: its type names the registered codec of the rest. */
    Codec<PlacementModifier> CODEC = BuiltInRegistries.PLACEMENT_MODIFIER_TYPE.byNameCodec()
            .dispatch(PlacementModifier::codec, codec -> codec);

    MapCodec<? extends PlacementModifier> codec();

    /** The positions this step makes of one position (a filter keeps it or drops it). */
    default java.util.stream.Stream<net.minecraft.core.BlockPos> getPositions(PlacementContext context, net.minecraft.util.RandomSource random, net.minecraft.core.BlockPos pos) {
        return java.util.stream.Stream.of(pos);
    }
}
