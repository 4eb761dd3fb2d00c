/*
 * Adds the VariantRenderData fields to every LivingEntityRenderState, which lets the renderer
 * mixins cast any living render state to that interface.
 */
package dev.braritec.rpg.client.creature.mixin;

import dev.braritec.rpg.client.creature.VariantRenderData;
import dev.braritec.rpg.creature.VariantKind;

import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;

@Mixin(LivingEntityRenderState.class)
abstract class VariantRenderDataMixin implements VariantRenderData {

    /**
     * These defaults hold until VariantRendererMixin fills the state; kind NONE leaves the vanilla
     * texture in place.
     */
    @Unique private int forest$color = 0xFFFFFF;
    @Unique private VariantKind forest$kind =
            VariantKind.NONE;
    /**
     * Null unless set; only a non-null value overrides the texture in VariantTextureMixin.
     */
    @Unique private Identifier forest$bossTexture;

    @Override
    public int forest$variantColor() { return forest$color; }
    @Override
    public void forest$variantColor(int argb) { this.forest$color = argb; }
    @Override
    public VariantKind forest$variantKind() { return forest$kind; }
    @Override
    public void forest$variantKind(VariantKind kind) { this.forest$kind = kind; }

    @Override public Identifier forest$bossTexture() { return forest$bossTexture; }
    @Override
    public void forest$bossTexture(Identifier tex) { this.forest$bossTexture = tex; }
}
