/*
 * Immutable record of one treaty between two towns, with its proposal window, active period, stage
 * and revision. Stage 0 is pending, 1 is active and 2 to 4 are closed outcomes; accept and close
 * produce the next record with revision raised by one, which is what DiplomacyState.replace
 * requires.
 */
package dev.braritec.rpg.settlement.diplomacy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;

public record Treaty(
        UUID id,
        String first,
        String second,
        String dimension,
        UUID firstOwner,
        UUID secondOwner,
        TreatyKind kind,
        long proposed,
        long until,
        long started,
        long ends,
        int stage,
        int revision
) {
    /**
     * Kind is stored by enum name, and an unknown name makes valueOf throw during decoding; stage
     * and revision ranges match the constructor checks.
     */
    public static final Codec<Treaty> CODEC = RecordCodecBuilder.create(value -> value.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(Treaty::id),
            Codec.STRING.fieldOf("first").forGetter(Treaty::first),
            Codec.STRING.fieldOf("second").forGetter(Treaty::second),
            Codec.STRING.fieldOf("dimension").forGetter(Treaty::dimension),
            UUIDUtil.CODEC.fieldOf("first_owner").forGetter(Treaty::firstOwner),
            UUIDUtil.CODEC.fieldOf("second_owner").forGetter(Treaty::secondOwner),
            Codec.STRING.xmap(TreatyKind::valueOf, Enum::name).fieldOf("kind").forGetter(Treaty::kind),
            Codec.LONG.fieldOf("proposed").forGetter(Treaty::proposed),
            Codec.LONG.fieldOf("until").forGetter(Treaty::until),
            Codec.LONG.fieldOf("started").forGetter(Treaty::started),
            Codec.LONG.fieldOf("ends").forGetter(Treaty::ends),
            Codec.intRange(0, 4).fieldOf("stage").forGetter(Treaty::stage),
            Codec.intRange(0, 8).fieldOf("revision").forGetter(Treaty::revision)
    ).apply(value, Treaty::new));

    public Treaty {
        // A proposal window is at most 48,000 ticks and an active period at most 240,000, matching
        // the config bounds; a pending treaty must have zero started and ends, while closed stages
        // keep whatever times they had.
        if (id == null || first == null || second == null || first.isBlank() || second.isBlank() || first.equals(second)
                || first.length() > 256 || second.length() > 256 || Identifier.tryParse(dimension) == null
                || firstOwner == null || secondOwner == null || kind == null || proposed < 0L || until <= proposed
                || until - proposed > 48_000L || started < 0L || ends < 0L || stage < 0 || stage > 4 || revision < 0
                || revision > 8 || stage == 0 && (started != 0L || ends != 0L)
                || stage == 1 && (started < proposed || ends <= started || ends - started > 240_000L)) {
            throw new IllegalArgumentException("Diplomatic treaty");
        }
    }

    public boolean involves(final String town) {
        return first.equals(town) || second.equals(town);
    }

    public String other(final String town) {
        if (first.equals(town)) {
            return second;
        }
        if (second.equals(town)) {
            return first;
        }
        throw new IllegalArgumentException("Not a treaty party");
    }

    public boolean pending(final long now) {
        // Both ends are inclusive, so a treaty proposed at 1,000 with until 13,000 is still
        // pending at 13,000 and expire closes it only after that.
        return stage == 0 && now >= proposed && now <= until;
    }

    public boolean active(final long now) {
        return stage == 1 && now >= started && now <= ends;
    }

    public Treaty accept(final long now, final long duration) {
        // Duration uses the same 1,200 to 240,000 range as the constructor. Accepting at tick
        // 5,000 for 72,000 gives started 5,000 and ends 77,000.
        if (!pending(now) || duration < 1_200L || duration > 240_000L) {
            throw new IllegalStateException("Treaty acceptance expired");
        }
        return new Treaty(id, first, second, dimension, firstOwner, secondOwner, kind,
                proposed, until, now, now + duration, 1, revision + 1);
    }

    public Treaty close(final int outcome) {
        // Only pending or active treaties can be closed, and only into stage 2, 3 or 4; started
        // and ends are kept as they were.
        if (stage > 1 || outcome < 2 || outcome > 4) {
            throw new IllegalStateException("Treaty already closed");
        }
        return new Treaty(id, first, second, dimension, firstOwner, secondOwner, kind,
                proposed, until, started, ends, outcome, revision + 1);
    }
}
