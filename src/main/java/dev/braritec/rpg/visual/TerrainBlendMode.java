/*
 * Named blend strengths, each the fraction by which blendVertexColor moves a vertex multiplier
 * from white towards the neighbour tint, with lower-case names for round-tripping as text.
 */
package dev.braritec.rpg.visual;

import java.util.Locale;

/** User-selectable strengths for terrain vertex-colour blending. */
public enum TerrainBlendMode {
    OFF(0.0f),
    SUBTLE(0.28f),
    SMOOTH(0.45f);

    public static final TerrainBlendMode DEFAULT = SUBTLE;

    private final float strength;

    TerrainBlendMode(float strength) {
        this.strength = strength;
    }

    public float strength() {
        return strength;
    }

    public String serializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    public TerrainBlendMode next() {
        TerrainBlendMode[] values = values();
        // Wraps by modulo, so SMOOTH advances to OFF.
        return values[(ordinal() + 1) % values.length];
    }

    public static TerrainBlendMode fromSerializedName(String value) {
        if (value != null) {
            for (TerrainBlendMode candidate : values()) {
                // Matching ignores case under Locale.ROOT; null or unknown text yields SUBTLE.
                if (candidate.serializedName().equals(value.toLowerCase(Locale.ROOT))) return candidate;
            }
        }
        return DEFAULT;
    }
}
