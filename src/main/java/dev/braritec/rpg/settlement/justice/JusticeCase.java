/*
 * Holds one persisted hearing about a single incident and moves it through numbered stages that
 * each fix which resolution strings are allowed. Stage 0 is undecided with an empty resolution, 1
 * is agreed service, and 2 to 4 are closed outcomes. service and close never mutate the record;
 * they return a new case, and the compact constructor rejects any stage, resolution or time
 * combination that breaks these rules.
 */
package dev.braritec.rpg.settlement.justice;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Set;

public record JusticeCase(
        long sequence,
        JusticeEvidence evidence,
        int stage,
        long baseline,
        long revised,
        String resolution
) {
    public static final Codec<JusticeCase> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.LONG.fieldOf("sequence").forGetter(JusticeCase::sequence),
            JusticeEvidence.CODEC.fieldOf("evidence").forGetter(JusticeCase::evidence),
            Codec.INT.fieldOf("stage").forGetter(JusticeCase::stage),
            Codec.LONG.fieldOf("baseline").forGetter(JusticeCase::baseline),
            Codec.LONG.fieldOf("revised").forGetter(JusticeCase::revised),
            Codec.STRING.fieldOf("resolution").forGetter(JusticeCase::resolution)
    ).apply(i, JusticeCase::new));

    public JusticeCase {
        // revised may never precede the evidence tick, and each stage pairs only with its listed
        // resolutions: stage 1 with "dismissed" throws, while stage 2 accepts either "service" or
        // "restitution".
        if (sequence < 1L || stage < 0 || stage > 4 || baseline < 0L || revised < evidence.tick()
                || !Set.of("", "service", "restitution", "dismissed", "threat_ended", "rescued", "retired").contains(resolution)
                || stage == 0 && !resolution.isEmpty()
                || stage == 1 && !resolution.equals("service")
                || stage == 2 && !Set.of("service", "restitution").contains(resolution)
                || stage == 3 && !resolution.equals("dismissed")
                || stage == 4 && !Set.of("threat_ended", "rescued", "retired").contains(resolution)) {
            throw new IllegalArgumentException("Hearing state");
        }
    }

    /**
     * Stages 0 and 1 both count as open, so a case already in service can still be closed.
     */
    public boolean open() {
        return stage < 2;
    }

    /**
     * Only an undecided case can enter service; completed becomes baseline, and now must not be
     * earlier than revised.
     */
    public JusticeCase service(long completed, long now) {
        if (stage != 0 || completed < 0L || now < revised) {
            throw new IllegalStateException("Service consent");
        }
        return new JusticeCase(sequence, evidence, 1, completed, now, "service");
    }

    /**
     * An unsuitable next/reason pair passes this check but fails in the constructor with
     * IllegalArgumentException, not IllegalStateException.
     */
    public JusticeCase close(int next, String reason, long now) {
        if (!open() || next < 2 || now < revised) {
            throw new IllegalStateException("Hearing decision");
        }
        return new JusticeCase(sequence, evidence, next, baseline, now, reason);
    }
}
