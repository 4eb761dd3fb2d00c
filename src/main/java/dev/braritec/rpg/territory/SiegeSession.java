/*
 * An immutable record of one attacker's siege against one claim: when it began, the latest impact
 * time, and the ordered, distinct positions of structures hit. CODEC persists it, the compact
 * constructor normalizes and validates every instance, and withImpact returns an updated copy.
 */
package dev.braritec.rpg.territory;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.util.ExtraCodecs;

public record SiegeSession(
        UUID claimId,
        UUID attackerId,
        long startedAtMillis,
        long lastImpactMillis,
        List<BlockPos> impactedStructures
) {
    /**
     * Caps distinct tracked structures; the constructor throws above it and withImpact stops
     * adding at it.
     */
    public static final int DEFAULT_MAX_TRACKED_STRUCTURES = 128;

    /**
     * Negative timestamps fail decoding here; the ordering rule between them is enforced by the
     * constructor.
     */
    public static final Codec<SiegeSession> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                            UUIDUtil.CODEC.fieldOf("claim_id")
                                    .forGetter(SiegeSession::claimId),
                            UUIDUtil.CODEC.fieldOf("attacker_id")
                                    .forGetter(SiegeSession::attackerId),
                            ExtraCodecs.NON_NEGATIVE_LONG
                                    .fieldOf("started_at_millis")
                                    .forGetter(SiegeSession::startedAtMillis),
                            ExtraCodecs.NON_NEGATIVE_LONG
                                    .fieldOf("last_impact_millis")
                                    .forGetter(SiegeSession::lastImpactMillis),
                            BlockPos.CODEC.listOf()
                                    .fieldOf("impacted_structures")
                                    .forGetter(SiegeSession::impactedStructures)
                    )
                    .apply(instance, SiegeSession::new));

    public SiegeSession {
        Objects.requireNonNull(claimId, "claimId");
        Objects.requireNonNull(attackerId, "attackerId");
        Objects.requireNonNull(impactedStructures, "impactedStructures");
        // The last impact may not precede the start, which withImpact keeps true by never moving
        // it backward.
        if (startedAtMillis < 0
                || lastImpactMillis < startedAtMillis) {
            throw new IllegalArgumentException(
                    "Invalid siege session timestamps"
            );
        }

        // Duplicates collapse in first-seen order and positions are stored immutably.
        LinkedHashSet<BlockPos> normalized = new LinkedHashSet<>();
        for (BlockPos structure : impactedStructures) {
            normalized.add(Objects.requireNonNull(
                    structure,
                    "impacted structure"
            ).immutable());
            // Only distinct positions count, so 129 distinct structures throw, while repeated
            // entries do not.
            if (normalized.size() > DEFAULT_MAX_TRACKED_STRUCTURES) {
                throw new IllegalArgumentException(
                        "Too many tracked siege structures"
                );
            }
        }
        impactedStructures = List.copyOf(normalized);
    }

    public SiegeSession withImpact(BlockPos structure, long nowMillis) {
        LinkedHashSet<BlockPos> updated = new LinkedHashSet<>(impactedStructures);
        // At the cap, new structures are silently dropped, yet the impact time still advances.
        if (updated.size() < DEFAULT_MAX_TRACKED_STRUCTURES) {
            updated.add(structure.immutable());
        }
        // Math.max keeps lastImpactMillis from moving backward when an older timestamp arrives.
        return new SiegeSession(
                claimId,
                attackerId,
                startedAtMillis,
                Math.max(lastImpactMillis, nowMillis),
                List.copyOf(updated)
        );
    }
}
