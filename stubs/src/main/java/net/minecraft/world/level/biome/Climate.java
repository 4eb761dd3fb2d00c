// Stand-in for Minecraft's net.minecraft.world.level.biome.Climate: quantized climate points and the sampler that gives them.
package net.minecraft.world.level.biome;

public class Climate {
    private static final float QUANTIZATION_FACTOR = 10000.0F;

    public static long quantizeCoord(float coord) {
        return (long) (coord * QUANTIZATION_FACTOR);
    }

    public static float unquantizeCoord(long coord) {
        return coord / QUANTIZATION_FACTOR;
    }

    public static TargetPoint target(float temperature, float humidity, float continentalness, float erosion, float depth, float weirdness) {
        return new TargetPoint(quantizeCoord(temperature), quantizeCoord(humidity), quantizeCoord(continentalness), quantizeCoord(erosion), quantizeCoord(depth), quantizeCoord(weirdness));
    }

    /**
     * Any lambda can be a sampler here, where Minecraft's Climate.Sampler is a record of density
     * functions.
     */
    @FunctionalInterface
    public interface Sampler {
        TargetPoint sample(int x, int y, int z);
    }

    public record TargetPoint(long temperature, long humidity, long continentalness, long erosion, long depth, long weirdness) {
        long distanceSquared(TargetPoint other) {
            long a = temperature - other.temperature;
            long b = humidity - other.humidity;
            long c = continentalness - other.continentalness;
            long d = erosion - other.erosion;
            long e = depth - other.depth;
            long f = weirdness - other.weirdness;
            return a * a + b * b + c * c + d * d + e * e + f * f;
        }
    }
}
