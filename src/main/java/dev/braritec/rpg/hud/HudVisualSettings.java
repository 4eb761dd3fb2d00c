/*
 * Holds the HUD's validated scale, opacity and colour palette as an immutable value. Scale and
 * opacity must be one of the fixed step values, and the palette must not be null; the constructor
 * rejects anything else. The next* methods each return a new instance with one setting advanced
 * and wrapped. sanitized rebuilds settings from loose stored values and falls back to defaults
 * instead of throwing. alpha applies the opacity to a packed ARGB colour.
 */
package dev.braritec.rpg.hud;

import java.util.Locale;

public record HudVisualSettings(int scalePercent, int opacityPercent, Palette palette) {
    public static final int DEFAULT_SCALE_PERCENT = 75;
    public static final int DEFAULT_OPACITY_PERCENT = 85;

    /**
     * Each array is both the allowed set for validation and the cycle order for next(), so a value
     * added here becomes valid and reachable by cycling.
     */
    private static final int[] SCALE_STEPS = {60, 75, 100, 125};
    private static final int[] OPACITY_STEPS = {50, 75, 85, 100};
    public static final HudVisualSettings DEFAULT = new HudVisualSettings(
            DEFAULT_SCALE_PERCENT,
            DEFAULT_OPACITY_PERCENT,
            Palette.CLASSIC);

    public HudVisualSettings {
        if (!contains(SCALE_STEPS, scalePercent)) {
            throw new IllegalArgumentException("Unsupported HUD scale: " + scalePercent);
        }
        if (!contains(OPACITY_STEPS, opacityPercent)) {
            throw new IllegalArgumentException("Unsupported HUD opacity: " + opacityPercent);
        }
        if (palette == null) {
            throw new IllegalArgumentException("HUD palette is required");
        }
    }

    /**
     * Cycles through SCALE_STEPS and wraps around: 125 goes back to 60.
     */
    public HudVisualSettings nextScale() {
        return new HudVisualSettings(next(SCALE_STEPS, scalePercent), opacityPercent, palette);
    }

    public HudVisualSettings nextOpacity() {
        return new HudVisualSettings(scalePercent, next(OPACITY_STEPS, opacityPercent), palette);
    }

    public HudVisualSettings nextPalette() {
        return new HudVisualSettings(scalePercent, opacityPercent, palette.next());
    }

    /**
     * Scales the alpha channel of a colour by the opacity setting. The result never drops
     * below 1, so the setting cannot make the HUD fully transparent.
     */
    public int alpha(int argb) {
        // The unsigned shift reads the top byte as 0 to 255 without sign extension. For example,
        // alpha 255 at 85% gives round(216.75) = 217, and the RGB bits stay unchanged.
        int sourceAlpha = argb >>> 24;
        int adjusted = Math.max(1, Math.round(sourceAlpha * opacityPercent / 100.0F));
        return (adjusted << 24) | (argb & 0x00FFFFFF);
    }

    /**
     * Falls back to the defaults for missing or unsupported values.
     */
    public static HudVisualSettings sanitized(Integer scale, Integer opacity, String paletteName) {
        // A null box is checked before it is unboxed, so a missing value takes the default instead
        // of throwing.
        int safeScale = scale != null && contains(SCALE_STEPS, scale) ? scale : DEFAULT_SCALE_PERCENT;
        int safeOpacity = opacity != null && contains(OPACITY_STEPS, opacity)
                ? opacity
                : DEFAULT_OPACITY_PERCENT;
        // Null or unknown names come back as CLASSIC, so this path never reaches the constructor's
        // null-palette rejection.
        Palette safePalette = Palette.fromSerializedName(paletteName);
        return new HudVisualSettings(safeScale, safeOpacity, safePalette);
    }

    private static boolean contains(int[] values, int target) {
        for (int value : values) {
            if (value == target) {
                return true;
            }
        }
        return false;
    }

    private static int next(int[] values, int current) {
        for (int index = 0; index < values.length; index++) {
            if (values[index] == current) {
                // The modulo wraps from the last step back to the first.
                return values[(index + 1) % values.length];
            }
        }
        // Reached only when current is not one of the listed steps.
        return values[0];
    }

    public enum Palette {
        /**
         * The nine packed ARGB ints match the constructor parameters in order: border, background,
         * health, armor, air, hunger, thirst, energy, mount.
         */
        CLASSIC(
                -421075226, -1341124592, -641189061, -649297213,
                -647514159, -640316889, -651255871, -649217942,
                -644846399),
        HIGH_CONTRAST(
                -723724, -536870912, -53200, -11761921,
                -8397825, -20480, -16725761, -13442195,
                -2066177),
        COLORBLIND(
                -855310, -652995564, -2793984, -16747854,
                -9190661, -1663232, -11094807, -16736653,
                -3376729);

        private final int border;
        private final int background;
        private final int health;
        private final int armor;
        private final int air;
        private final int hunger;
        private final int thirst;
        private final int energy;
        private final int mount;

        Palette(
                int border,
                int background,
                int health,
                int armor,
                int air,
                int hunger,
                int thirst,
                int energy,
                int mount) {
            this.border = border;
            this.background = background;
            this.health = health;
            this.armor = armor;
            this.air = air;
            this.hunger = hunger;
            this.thirst = thirst;
            this.energy = energy;
            this.mount = mount;
        }

        public int border() { return border; }
        public int background() { return background; }
        public int health() { return health; }
        public int armor() { return armor; }
        public int air() { return air; }
        public int hunger() { return hunger; }
        public int thirst() { return thirst; }
        public int energy() { return energy; }
        public int mount() { return mount; }

        public String serializedName() {
            return name().toLowerCase(Locale.ROOT);
        }

        /**
         * Follows declaration order and wraps from COLORBLIND back to CLASSIC.
         */
        public Palette next() {
            Palette[] values = values();
            return values[(ordinal() + 1) % values.length];
        }

        private static Palette fromSerializedName(String value) {
            if (value != null) {
                for (Palette palette : values()) {
                    // Both sides are lower-cased with Locale.ROOT, so matching ignores case and
                    // does not depend on the default locale.
                    if (palette.serializedName().equals(value.toLowerCase(Locale.ROOT))) {
                        return palette;
                    }
                }
            }
            return CLASSIC;
        }
    }
}
