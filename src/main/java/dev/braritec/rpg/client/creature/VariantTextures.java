/*
 * Maps each VariantKind to a texture under braritec_rpg:textures/entity/forest/, built once in
 * the static initializer from kind.id.
 */
package dev.braritec.rpg.client.creature;

import dev.braritec.rpg.creature.VariantKind;

import net.minecraft.resources.Identifier;

/** Textur je Variante; NONE hat keine. */
public final class VariantTextures {

    /**
     * Indexed by ordinal; the NONE slot stays null, and that null is what material() returns for
     * NONE.
     */
    private static final Identifier[] MATERIALS =
            new Identifier[VariantKind.values().length];

    static {
        for (VariantKind kind : VariantKind.values()) {
            if (kind != VariantKind.NONE) {
                MATERIALS[kind.ordinal()] = Identifier.fromNamespaceAndPath(
                        "braritec_rpg", "textures/entity/forest/" + kind.id + ".png");
            }
        }
    }

    private VariantTextures() {}

    /** Textur der Variante, {@code null} für NONE. */
    public static Identifier material(VariantKind kind) {
        return MATERIALS[kind.ordinal()];
    }
}
