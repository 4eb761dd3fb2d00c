/*
 * Pairs each named graphics profile with a fixed dynamic-light configuration, works out which
 * profile a configuration matches, and cycles through the fixed profiles. CUSTOM stands for any
 * configuration that matches none of them and holds no settings of its own.
 */
package dev.braritec.rpg.visual;

import dev.braritec.rpg.dynamiclight.DynamicLightSettings;

/** Complete named graphics profiles for the RPG world. */
public enum RpgGraphicsPreset {
    PERFORMANCE(new DynamicLightSettings(true, 6, 10, false, 0)),
    BALANCED(DynamicLightSettings.DEFAULT),
    QUALITY(new DynamicLightSettings(true, 10, 15, true, 2)),
    STREAMING(new DynamicLightSettings(true, 8, 13, true, 4)),
    CUSTOM(null);

    private final DynamicLightSettings lighting;

    RpgGraphicsPreset(DynamicLightSettings lighting) {
        this.lighting = lighting;
    }

    public DynamicLightSettings lighting() {
        if (lighting == null) throw new IllegalStateException("Custom graphics settings do not have a fixed preset");
        return lighting;
    }

    public static RpgGraphicsPreset detect(DynamicLightSettings settings) {
        if (settings != null) {
            for (RpgGraphicsPreset preset : values()) {
                // Settings are compared with equals in declaration order, so the first matching
                // constant wins. A null or unmatched configuration falls through to CUSTOM.
                if (preset.lighting != null && preset.lighting.equals(settings)) return preset;
            }
        }
        return CUSTOM;
    }

    public RpgGraphicsPreset next() {
        return switch (this) {
            case PERFORMANCE -> BALANCED;
            case BALANCED -> QUALITY;
            case QUALITY -> STREAMING;
            case STREAMING -> PERFORMANCE;
            // CUSTOM rejoins the cycle at BALANCED, so next never returns CUSTOM.
            case CUSTOM -> BALANCED;
        };
    }
}
