/*
 * Holds the dynamic-light options as an immutable record whose numeric fields may only take values
 * from fixed option lists. The compact constructor rejects anything else. The next methods cycle
 * one field through its list and the toggle methods flip a flag, each returning a new instance.
 * sanitized builds an instance from possibly missing or invalid stored values, falling back to
 * DEFAULT field by field.
 */
package dev.braritec.rpg.dynamiclight;

public record DynamicLightSettings(
        boolean enabled,
        int radius,
        int maxLightLevel,
        boolean coloredEnabled,
        int ambientFloor
) {
    /**
     * Allowed values for each field, in the order the next methods cycle through them.
     */
    private static final int[] RADII = {6, 8, 10};
    private static final int[] LEVELS = {10, 13, 15};
    private static final int[] AMBIENT_FLOORS = {0, 2, 4};
    /**
     * Must stay below the arrays: building it runs the compact constructor, which reads them, and
     * an earlier declaration would find them still null.
     */
    public static final DynamicLightSettings DEFAULT =
            new DynamicLightSettings(true, 8, 13, true, 2);

    public DynamicLightSettings(
            boolean enabled,
            int radius,
            int maxLightLevel
    ) {
        // The shorter constructors default coloredEnabled to true and take ambientFloor from
        // DEFAULT.
        this(enabled, radius, maxLightLevel, true, DEFAULT.ambientFloor);
    }

    public DynamicLightSettings(
            boolean enabled,
            int radius,
            int maxLightLevel,
            boolean coloredEnabled
    ) {
        this(
                enabled,
                radius,
                maxLightLevel,
                coloredEnabled,
                DEFAULT.ambientFloor);
    }

    public DynamicLightSettings {
        // Every construction path, including the toggles and sanitized, passes through this check.
        if (!contains(RADII, radius)
                || !contains(LEVELS, maxLightLevel)
                || !contains(AMBIENT_FLOORS, ambientFloor)) {
            throw new IllegalArgumentException("Unsupported dynamic-light settings");
        }
    }

    /**
     * Each change returns a new record and leaves this one untouched.
     */
    public DynamicLightSettings toggle() {
        return new DynamicLightSettings(
                !enabled,
                radius,
                maxLightLevel,
                coloredEnabled,
                ambientFloor);
    }

    public DynamicLightSettings toggleColored() {
        return new DynamicLightSettings(
                enabled,
                radius,
                maxLightLevel,
                !coloredEnabled,
                ambientFloor);
    }

    /**
     * Cycles radius 6, 8, 10 and wraps back to 6.
     */
    public DynamicLightSettings nextRadius() {
        return new DynamicLightSettings(
                enabled,
                next(RADII, radius),
                maxLightLevel,
                coloredEnabled,
                ambientFloor);
    }

    public DynamicLightSettings nextIntensity() {
        return new DynamicLightSettings(
                enabled,
                radius,
                next(LEVELS, maxLightLevel),
                coloredEnabled,
                ambientFloor);
    }

    public DynamicLightSettings nextAmbientFloor() {
        return new DynamicLightSettings(
                enabled,
                radius,
                maxLightLevel,
                coloredEnabled,
                next(AMBIENT_FLOORS, ambientFloor));
    }

    /** Falls back to defaults for missing or unsupported values. */
    public static DynamicLightSettings sanitized(
            Boolean enabled,
            Integer radius,
            Integer maxLightLevel
    ) {
        return sanitized(enabled, radius, maxLightLevel, null);
    }

    public static DynamicLightSettings sanitized(
            Boolean enabled,
            Integer radius,
            Integer maxLightLevel,
            Boolean coloredEnabled
    ) {
        return sanitized(
                enabled,
                radius,
                maxLightLevel,
                coloredEnabled,
                null);
    }

    public static DynamicLightSettings sanitized(
            Boolean enabled,
            Integer radius,
            Integer maxLightLevel,
            Boolean coloredEnabled,
            Integer ambientFloor
    ) {
        // Each field falls back on its own, e.g. radius 7 becomes 8 while a valid level of 15 is
        // kept.
        return new DynamicLightSettings(
                enabled == null ? DEFAULT.enabled : enabled,
                radius != null && contains(RADII, radius) ? radius : DEFAULT.radius,
                maxLightLevel != null && contains(LEVELS, maxLightLevel)
                        ? maxLightLevel
                        : DEFAULT.maxLightLevel,
                coloredEnabled == null
                        ? DEFAULT.coloredEnabled
                        : coloredEnabled,
                ambientFloor != null
                        && contains(AMBIENT_FLOORS, ambientFloor)
                        ? ambientFloor
                        : DEFAULT.ambientFloor);
    }

    private static boolean contains(int[] values, int target) {
        for (int value : values) if (value == target) return true;
        return false;
    }

    private static int next(int[] values, int current) {
        for (int index = 0; index < values.length; index++) {
            // Wraps from the last entry to the first; a value not in the list also yields the
            // first, though the constructor keeps fields within the lists.
            if (values[index] == current) return values[(index + 1) % values.length];
        }
        return values[0];
    }
}
