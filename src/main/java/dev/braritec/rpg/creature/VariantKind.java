/*
 * Lists mob variants; each has an id, the registry path of the vanilla entity type it may be
 * assigned to, and a colour value.
 */
package dev.braritec.rpg.creature;

/** Mob variants, each tied to the vanilla entity type it applies to. */
public enum VariantKind {
    /**
     * The ordinal is the byte that VariantState.assign stores, so reordering constants changes
     * which variant a stored value decodes to.
     */
    NONE("", "", 0xFFFFFF), SPORE_CREEPER("spore_creeper", "creeper", 0x99B875),
    WARPED_ENDERMAN("warped_enderman", "enderman", 0x55BEAE), FROST_WITCH("frost_witch", "witch", 0xA8DCEF),
    CALCITE_SILVERFISH("calcite_silverfish", "silverfish", 0xE9DFC6),
    CAVE_PHANTOM("cave_phantom", "phantom", 0xB7A39C), CHORUS_ENDERMITE("chorus_endermite", "endermite", 0xC787D0),
    ANCHOR_SHULKER("anchor_shulker", "shulker", 0x95A7C5), WILD_RAVAGER("wild_ravager", "ravager", 0x91AA72),
    CUSTODIAN_VEX("custodian_vex", "vex", 0x99DEEC), ABYSSAL_GUARDIAN("abyssal_guardian", "guardian", 0x478EAA);

    public final String id;
    public final String nativeId;
    public final int color;
    VariantKind(final String id, final String nativeId, final int color) { this.id = id; this.nativeId = nativeId; this.color = color; }
    /**
     * Zero, negative and out-of-range values all give NONE; with 11 constants, 3 decodes to
     * FROST_WITCH and 11 to NONE.
     */
    public static VariantKind decode(final int value) {
        return value > 0 && value < values().length ? values()[value] : NONE;
    }
}
