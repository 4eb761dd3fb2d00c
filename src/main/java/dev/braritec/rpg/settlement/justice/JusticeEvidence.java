/*
 * Immutable evidence for one witnessed incident of kind "assault", "seized" or "stolen". It names
 * the actor, the victim, the place, one to three witnesses, a debt amount, an asset string, the
 * tick and an impact value. JusticeCase embeds it, and its codec uses snake_case field names. The
 * constructor enforces every bound, so decoding stored data that breaks a bound fails instead of
 * producing a partial record.
 */
package dev.braritec.rpg.settlement.justice;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;

public record JusticeEvidence(
        String event,
        String kind,
        String town,
        UUID actor,
        String actorName,
        boolean player,
        UUID victim,
        String victimName,
        GlobalPos place,
        List<Witness> witnesses,
        int nativeDebt,
        String asset,
        long tick,
        double impact
) {
    public static final Codec<JusticeEvidence> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("event").forGetter(JusticeEvidence::event),
            Codec.STRING.fieldOf("kind").forGetter(JusticeEvidence::kind),
            Codec.STRING.fieldOf("town").forGetter(JusticeEvidence::town),
            UUIDUtil.CODEC.fieldOf("actor").forGetter(JusticeEvidence::actor),
            Codec.STRING.fieldOf("actor_name").forGetter(JusticeEvidence::actorName),
            Codec.BOOL.fieldOf("player").forGetter(JusticeEvidence::player),
            UUIDUtil.CODEC.fieldOf("victim").forGetter(JusticeEvidence::victim),
            Codec.STRING.fieldOf("victim_name").forGetter(JusticeEvidence::victimName),
            GlobalPos.CODEC.fieldOf("place").forGetter(JusticeEvidence::place),
            Witness.CODEC.listOf().fieldOf("witnesses").forGetter(JusticeEvidence::witnesses),
            Codec.INT.fieldOf("native_debt").forGetter(JusticeEvidence::nativeDebt),
            Codec.STRING.fieldOf("asset").forGetter(JusticeEvidence::asset),
            Codec.LONG.fieldOf("tick").forGetter(JusticeEvidence::tick),
            Codec.DOUBLE.fieldOf("impact").forGetter(JusticeEvidence::impact)
    ).apply(i, JusticeEvidence::new));

    public JusticeEvidence {
        Objects.requireNonNull(actor);
        Objects.requireNonNull(victim);
        Objects.requireNonNull(place);
        // The witness list is copied before any checks, so later changes to the caller's list
        // cannot affect this record. List.copyOf also throws on a null list or a null element.
        witnesses = List.copyOf(witnesses);
        // A null kind makes Set.of(...).contains throw NullPointerException rather than the
        // exception below. Witnesses must have distinct resident IDs: two entries for the same
        // resident give a distinct count of 1 against a size of 2 and are rejected. The asset may
        // be empty but not null. The actor must differ from the victim.
        if (!Set.of("assault", "seized", "stolen").contains(kind) || event == null
                || event.isBlank() || event.length() > 256 || town == null || town.isBlank()
                || town.length() > 320 || actorName == null || actorName.isBlank()
                || actorName.length() > 128 || victimName == null || victimName.isBlank()
                || victimName.length() > 128 || actor.equals(victim) || witnesses.isEmpty()
                || witnesses.size() > 3 || witnesses.stream().map(Witness::resident).distinct().count()
                != witnesses.size() || nativeDebt < 0 || nativeDebt > 200 || asset == null
                || asset.length() > 128 || tick < 0L || !Double.isFinite(impact)
                || impact < 0.0D || impact > 1_000_000.0D) {
            throw new IllegalArgumentException("Witnessed incident bounds");
        }
    }

    /**
     * One witness, identified by resident UUID and carrying a non-blank display name of at most
     * 128 characters.
     */
    public record Witness(UUID resident, String name) {
        public static final Codec<Witness> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("resident").forGetter(Witness::resident),
                Codec.STRING.fieldOf("name").forGetter(Witness::name)
        ).apply(i, Witness::new));

        public Witness {
            Objects.requireNonNull(resident);
            if (name == null || name.isBlank() || name.length() > 128) {
                throw new IllegalArgumentException("Witness identity");
            }
        }
    }
}
