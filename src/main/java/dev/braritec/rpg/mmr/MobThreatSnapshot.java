/*
 * Holds a mob's frozen threat rating together with the schema and formula versions it was computed
 * under and a non-blank origin tag. The codec and the constructor reject any schema version other
 * than 1 and any formula version outside 1..2. As a result, formula-1 data still loads, while
 * frozen always stamps the current versions.
 */
package dev.braritec.rpg.mmr;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

public record MobThreatSnapshot(int schemaVersion, int formulaVersion, int threatMmr, String origin) {
    public static final int CURRENT_SCHEMA_VERSION = 1;
    public static final int CURRENT_FORMULA_VERSION = 2;
    static final String VANILLA_FALLBACK_PREFIX = "VANILLA_FALLBACK:";

    public static final Codec<MobThreatSnapshot> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Codec.intRange(CURRENT_SCHEMA_VERSION, CURRENT_SCHEMA_VERSION)
                    .fieldOf("schema_version")
                    .forGetter(MobThreatSnapshot::schemaVersion),
            Codec.intRange(1, CURRENT_FORMULA_VERSION)
                    .fieldOf("formula_version")
                    .forGetter(MobThreatSnapshot::formulaVersion),
            Codec.INT.fieldOf("threat_mmr").forGetter(MobThreatSnapshot::threatMmr),
            Codec.STRING.fieldOf("origin").forGetter(MobThreatSnapshot::origin)
    ).apply(instance, MobThreatSnapshot::new));

    public MobThreatSnapshot {
        if (schemaVersion < CURRENT_SCHEMA_VERSION || schemaVersion > CURRENT_SCHEMA_VERSION
                || formulaVersion < 1 || formulaVersion > CURRENT_FORMULA_VERSION || origin == null || origin.isBlank()) {
            throw new IllegalArgumentException("Invalid mob threat snapshot");
        }
    }

    public static MobThreatSnapshot frozen(int threatMmr, String origin) {
        return new MobThreatSnapshot(CURRENT_SCHEMA_VERSION, CURRENT_FORMULA_VERSION, threatMmr, origin);
    }

    /**
     * A null snapshot, or one whose origin starts with the fallback prefix, can be overwritten.
     * Any other snapshot is final, including a formula-1 snapshot with a real origin.
     */
    public static boolean canBeReplacedByFinal(MobThreatSnapshot current) {
        return current == null || current.origin().startsWith(VANILLA_FALLBACK_PREFIX);
    }
}
