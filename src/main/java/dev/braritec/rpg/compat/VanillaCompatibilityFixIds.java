/*
 * Constant ids for the VanillaCompatibilityFix annotation; annotation values need compile-time
 * constants like these.
 */
package dev.braritec.rpg.compat;

/** Ids used with {@link VanillaCompatibilityFix}. */
public final class VanillaCompatibilityFixIds {
    public static final String ANISOTROPY_PRESET_RANGE = "VANILLA_ANISOTROPY_PRESET_RANGE";
    public static final String FORGE_STRAW_BED_RECOGNITION = "FORGE_STRAW_BED_RECOGNITION";
    public static final String DOOR_UNDERWATER_AIR_POCKET = "VANILLA_DOOR_UNDERWATER_AIR_POCKET";
    /**
     * Holds constants only, so it cannot be instantiated.
     */
    private VanillaCompatibilityFixIds() {}
}
