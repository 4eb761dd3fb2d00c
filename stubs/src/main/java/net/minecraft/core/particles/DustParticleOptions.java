// Stand-in for Minecraft's net.minecraft.core.particles.DustParticleOptions: a coloured dust particle.
package net.minecraft.core.particles;

public class DustParticleOptions implements ParticleOptions {
    /**
     * The game returns the registered dust kind; this private kind is never registered.
     */
    private static final ParticleType<DustParticleOptions> DUST = new ParticleType<>(false);
    private final int color;
    private final float scale;

    public DustParticleOptions(int color, float scale) {
        this.color = color;
        this.scale = scale;
    }

    @Override
    public ParticleType<DustParticleOptions> getType() {
        return DUST;
    }

    public int getColor() {
        return color;
    }

    public float getScale() {
        return scale;
    }
}
