/*
 * Get/set pairs for the variant colour, variant kind and boss texture that a render state carries
 * from entity extraction to tinting and texture selection.
 */
package dev.braritec.rpg.client.creature;

import dev.braritec.rpg.creature.VariantKind;

import net.minecraft.resources.Identifier;

public interface VariantRenderData {
    int forest$variantColor();
    void   forest$variantColor(int argb);
    VariantKind forest$variantKind();
    void   forest$variantKind(VariantKind kind);
    Identifier forest$bossTexture();
    void   forest$bossTexture(Identifier tex);
}
