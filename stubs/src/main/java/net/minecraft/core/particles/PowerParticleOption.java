// Stand-in for Minecraft's net.minecraft.core.particles.PowerParticleOption: a particle with a power value.
package net.minecraft.core.particles;

public class PowerParticleOption implements ParticleOptions {
    private final ParticleType<PowerParticleOption> type;
    private final float power;

    protected PowerParticleOption(ParticleType<PowerParticleOption> type, float power) {
        this.type = type;
        this.power = power;
    }

    public static PowerParticleOption create(ParticleType<PowerParticleOption> type, float power) {
        return new PowerParticleOption(type, power);
    }

    @Override
    public ParticleType<PowerParticleOption> getType() {
        return type;
    }

    public float getPower() {
        return power;
    }
}
