/*
 * Stores a per-player choice to reduce stage effects and sends sounds and particles only to nearby
 * players who have not made that choice.
 */
package dev.braritec.rpg.profession;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public final class ProfessionStageEffects {

    /**
     * Writes the flag into a copy of the activity tag and commits it with the current inventory
     * and unchanged mastery data; always returns 1.
     */
    public static int preference(ServerPlayer p, boolean reduced) {
        var state = ProfessionWork.activity(p).copy();
        state.putBoolean("stage_effects_reduced", reduced);
        ProfessionTransaction.commit(p, ProfessionTransaction.inventory(p), ProfessionWork.data(p), state);
        ProfessionWork.tell(p, reduced ? "effects_reduced" : "effects_normal");
        return 1;
    }

    public static boolean reduced(ServerPlayer p) {
        // Counts as not reduced until ProfessionWork is ready, and defaults to false when the flag
        // was never stored.
        return ProfessionWork.ready() && ProfessionWork.activity(p).getBooleanOr("stage_effects_reduced", false);
    }

    public static void sound(ServerPlayer p, BlockPos at, Holder<SoundEvent> sound,
                             float volume, float pitch) {
        // Hearing radius is 16 blocks times the volume, at least 16 and at most 32; volume 1.5
        // gives 24. One packet with one random seed goes to every qualifying listener.
        double radius = Math.min(32.0F, 16.0F * Math.max(1.0F, volume));
        var packet = new ClientboundSoundPacket(sound, SoundSource.RECORDS,
                at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5, volume, pitch, p.getRandom().nextLong());
        for (ServerPlayer listener : p.level().players()) if (!reduced(listener)
                && listener.distanceToSqr(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5) <= radius * radius)
            listener.connection.send(packet);
    }

    public static void particles(ServerPlayer p, BlockPos at, ParticleOptions effect,
                                 int bp) {
        // bp is capped at 1000 and widens the radius by bp/10000, so 500 gives 16.8 blocks and the
        // cap gives 17.6.
        double radius = 16.0 * (1.0 + Math.min(1000, bp) / 10000.0);
        for (ServerPlayer listener : p.level().players()) if (!reduced(listener)
                && listener.distanceToSqr(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5) <= radius * radius)
            p.level().sendParticles(listener, effect, false, false, at.getX() + 0.5, at.getY() + 1.25,
                    at.getZ() + 0.5, 2, 0.15, 0.12, 0.15, 0.0);
    }
    private ProfessionStageEffects() {}
}
