// Stand-in for Minecraft's net.minecraft.world.level.biome.MultiNoiseBiomeSource: picks the biome whose climate point is nearest.
package net.minecraft.world.level.biome;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

public class MultiNoiseBiomeSource extends BiomeSource {
    private final List<Pair<Climate.TargetPoint, Holder<Biome>>> parameters;

    public MultiNoiseBiomeSource(List<Pair<Climate.TargetPoint, Holder<Biome>>> parameters) {
        this.parameters = List.copyOf(parameters);
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return parameters.stream().map(Pair::getSecond);
    }

    /**
     * Picks the entry whose single point is nearest, the first one on ties and null for an empty
     * list, where Minecraft matches against climate ranges.
     */
    public Holder<Biome> getNoiseBiome(Climate.TargetPoint point) {
        Holder<Biome> best = null;
        long bestDistance = Long.MAX_VALUE;
        for (Pair<Climate.TargetPoint, Holder<Biome>> entry : parameters) {
            long distance = entry.getFirst().distanceSquared(point);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entry.getSecond();
            }
        }
        return best;
    }

    @Override
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
        return getNoiseBiome(sampler.sample(quartX, quartY, quartZ));
    }
}
