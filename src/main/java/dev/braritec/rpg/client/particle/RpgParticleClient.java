/*
 * Gives every particle type from RpgParticles.all() the same client-side look. initialize() may be
 * called repeatedly, but the synchronized flag check lets only the first call register. Each
 * type's Provider builds an IconParticle from its sprite set, and that particle floats upward,
 * slows down and fades out over a short life.
 */
package dev.braritec.rpg.client.particle;

import dev.braritec.rpg.particle.RpgParticles;

import net.fabricmc.fabric.api.client.particle.v1.ParticleProviderRegistry;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.SingleQuadParticle;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.RandomSource;

public final class RpgParticleClient {
    private static boolean initialized;

    private RpgParticleClient() {
    }

    public static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        ParticleProviderRegistry registry = ParticleProviderRegistry.getInstance();
        for (SimpleParticleType particle : RpgParticles.all().values()) {
            registry.register(particle, Provider::new);
        }
    }

    private record Provider(SpriteSet sprites) implements ParticleProvider<SimpleParticleType> {
        @Override
        public Particle createParticle(
                SimpleParticleType type,
                ClientLevel level,
                double x,
                double y,
                double z,
                double xd,
                double yd,
                double zd,
                RandomSource random
        ) {
            // Always uses the first sprite, so the particle shows one still icon, not an
            // animation. The random source is never used.
            return new IconParticle(level, x, y, z, xd, yd, zd, sprites.first());
        }
    }

    private static final class IconParticle extends SingleQuadParticle {
        private IconParticle(
                ClientLevel level,
                double x,
                double y,
                double z,
                double xd,
                double yd,
                double zd,
                TextureAtlasSprite sprite
        ) {
            super(level, x, y, z, xd, yd, zd, sprite);
            hasPhysics = false;
            quadSize = 0.32f;
            lifetime = 18;
            friction = 0.90f;
            // Negative gravity pushes vertical speed upward each tick, and friction 0.90 shrinks
            // the velocity. With physics off, the icon drifts up through blocks without colliding.
            gravity = -0.015f;
        }

        @Override
        public void tick() {
            super.tick();
            // Alpha falls linearly with age: at age 9 of 18 it is 0.5. Math.max(1, lifetime)
            // prevents division by zero, and the outer max keeps alpha from going negative.
            setAlpha(Math.max(0.0f, 1.0f - (float) age / Math.max(1, lifetime)));
        }

        @Override
        protected Layer getLayer() {
            // The translucent layer is what lets the fading alpha blend.
            return Layer.TRANSLUCENT;
        }
    }
}
