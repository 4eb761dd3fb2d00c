/*
 * Immutable record of one running transformation, stored through CODEC. The constructor rejects
 * out-of-range values, so both decoded and derived sessions last at most 1200 ticks. In every
 * valid session, remaining never exceeds the window and the origin is finite, within bounds, and
 * matches its block position. tick, at and ending return copies that change only remaining.
 */
package dev.braritec.rpg.industry.morph;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.world.phys.Vec3;

public record MorphSession(UUID receipt, MorphForm form, GlobalPos origin, Vec3 exactOrigin,
        int remaining, long started, long expires) {
    /**
     * Decoding limits remaining to 0..1200; the constructor checks everything else.
     */
    public static final Codec<MorphSession> CODEC = RecordCodecBuilder.create(i -> i.group(
        UUIDUtil.CODEC.fieldOf("receipt").forGetter(MorphSession::receipt),
        MorphForm.CODEC.fieldOf("form").forGetter(MorphSession::form),
        GlobalPos.CODEC.fieldOf("origin").forGetter(MorphSession::origin),
        Vec3.CODEC.fieldOf("exact_origin").forGetter(MorphSession::exactOrigin),
        Codec.intRange(0, 1200).fieldOf("remaining").forGetter(MorphSession::remaining),
        Codec.LONG.fieldOf("started").forGetter(MorphSession::started),
        Codec.LONG.fieldOf("expires").forGetter(MorphSession::expires)
    ).apply(i, MorphSession::new));

    public MorphSession {
        Objects.requireNonNull(receipt); Objects.requireNonNull(form); Objects.requireNonNull(origin); Objects.requireNonNull(exactOrigin);
        // For example, started 1000 with expires 2200 is accepted, but expires 2201 throws. A
        // remaining of 1300 fails even with a full window.
        if (remaining < 0 || remaining > 1200 || started < 0L
                || expires < started || expires - started > 1200L
                || remaining > expires - started || !Double.isFinite(exactOrigin.x)
                || !Double.isFinite(exactOrigin.y) || !Double.isFinite(exactOrigin.z)
                || Math.abs(exactOrigin.x) > 3E07 || Math.abs(exactOrigin.z) > 3E07
                || exactOrigin.y < -2048.0D || exactOrigin.y > 2048.0D
                || !origin.pos().equals(BlockPos.containing(exactOrigin))) {
            throw new IllegalArgumentException("Temporary form anchor bounds");
        }
    }

    /**
     * Counts down by one and never goes below zero.
     */
    public MorphSession tick() {
        return new MorphSession(receipt, form, origin, exactOrigin, Math.max(0, remaining - 1), started, expires);
    }

    /**
     * Caps remaining at the ticks left until expires, never raising it. For example, 80 remaining
     * with expires 5000 at clock 4990 gives 10.
     */
    public MorphSession at(long clock) {
        return new MorphSession(receipt, form, origin, exactOrigin,
            (int)Math.min(remaining, Math.max(0L, expires - clock)), started, expires);
    }

    /**
     * Sets remaining to zero, which callers treat as time up.
     */
    public MorphSession ending() {
        return new MorphSession(receipt, form, origin, exactOrigin, 0, started, expires);
    }
}
