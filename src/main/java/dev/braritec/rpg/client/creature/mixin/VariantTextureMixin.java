/*
 * Replaces the texture that the listed vanilla mob renderers return with a boss texture or a
 * variant texture taken from the render state. The handler runs at every return of
 * getTextureLocation and reads the values stored in the state through VariantRenderData. It leaves
 * the vanilla result untouched when neither value is set. Variant textures come from
 * VariantTextures, so kind-to-path mapping lives there, not here.
 */
package dev.braritec.rpg.client.creature.mixin;

import dev.braritec.rpg.client.creature.VariantRenderData;
import dev.braritec.rpg.client.creature.VariantTextures;
import dev.braritec.rpg.creature.VariantKind;

import net.minecraft.client.renderer.entity.CaveSpiderRenderer;
import net.minecraft.client.renderer.entity.CreeperRenderer;
import net.minecraft.client.renderer.entity.EndermanRenderer;
import net.minecraft.client.renderer.entity.EndermiteRenderer;
import net.minecraft.client.renderer.entity.EvokerRenderer;
import net.minecraft.client.renderer.entity.GuardianRenderer;
import net.minecraft.client.renderer.entity.HuskRenderer;
import net.minecraft.client.renderer.entity.MagmaCubeRenderer;
import net.minecraft.client.renderer.entity.PhantomRenderer;
import net.minecraft.client.renderer.entity.PiglinRenderer;
import net.minecraft.client.renderer.entity.RavagerRenderer;
import net.minecraft.client.renderer.entity.ShulkerRenderer;
import net.minecraft.client.renderer.entity.SilverfishRenderer;
import net.minecraft.client.renderer.entity.StrayRenderer;
import net.minecraft.client.renderer.entity.VexRenderer;
import net.minecraft.client.renderer.entity.WitchRenderer;
import net.minecraft.client.renderer.entity.WitherSkeletonRenderer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Ersetzt die Textur dieser Renderer durch die Boss- oder Variantentextur. */
@Mixin({
        // Only these renderers get a replacement texture. A mob whose renderer is not listed keeps
        // its vanilla texture even when a variant is set on its state. Adding a renderer may also
        // need its render-state descriptor added to the method list below.
        CreeperRenderer.class,
        EndermanRenderer.class,
        WitchRenderer.class,
        SilverfishRenderer.class,
        PhantomRenderer.class,
        EndermiteRenderer.class,
        ShulkerRenderer.class,
        RavagerRenderer.class,
        VexRenderer.class,
        GuardianRenderer.class,
        HuskRenderer.class,
        CaveSpiderRenderer.class,
        EvokerRenderer.class,
        StrayRenderer.class,
        PiglinRenderer.class,
        WitherSkeletonRenderer.class,
        MagmaCubeRenderer.class
})
abstract class VariantTextureMixin {

    // One descriptor for each render-state type that these renderers take in getTextureLocation;
    // several renderers can share one descriptor. The form taking the base LivingEntityRenderState
    // covers the renderers whose method takes the base state.
    @Inject(method = {
            "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/CreeperRenderState;)"
                    + "Lnet/minecraft/resources/Identifier;",
            "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/EndermanRenderState;)"
                    + "Lnet/minecraft/resources/Identifier;",
            "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/WitchRenderState;)"
                    + "Lnet/minecraft/resources/Identifier;",
            "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;)"
                    + "Lnet/minecraft/resources/Identifier;",
            "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/PhantomRenderState;)"
                    + "Lnet/minecraft/resources/Identifier;",
            "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/ShulkerRenderState;)"
                    + "Lnet/minecraft/resources/Identifier;",
            "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/RavagerRenderState;)"
                    + "Lnet/minecraft/resources/Identifier;",
            "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/VexRenderState;)"
                    + "Lnet/minecraft/resources/Identifier;",
            "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/GuardianRenderState;)"
                    + "Lnet/minecraft/resources/Identifier;",
            "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/ZombieRenderState;)"
                    + "Lnet/minecraft/resources/Identifier;",
            "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/EvokerRenderState;)"
                    + "Lnet/minecraft/resources/Identifier;",
            "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/SkeletonRenderState;)"
                    + "Lnet/minecraft/resources/Identifier;",
            "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/PiglinRenderState;)"
                    + "Lnet/minecraft/resources/Identifier;",
            "getTextureLocation(Lnet/minecraft/client/renderer/entity/state/SlimeRenderState;)"
                    + "Lnet/minecraft/resources/Identifier;"
    }, at = @At("RETURN"), cancellable = true)
    private void forest$material(@Coerce
                                 LivingEntityRenderState state,
                                 CallbackInfoReturnable<Identifier> cir) {
        // @Coerce lets this one handler accept each specific state as a LivingEntityRenderState.
        // The cast works because VariantRenderDataMixin adds the interface to that base class.
        VariantRenderData data = (VariantRenderData) state;
        // Boss-Textur hat Vorrang vor der Variante.
        if (data.forest$bossTexture() != null) {
            // Returning here skips the variant check, so a boss that also has a variant still
            // shows the boss texture.
            cir.setReturnValue(data.forest$bossTexture());
            return;
        }
        // NONE keeps the vanilla texture. Any other kind gets its texture from VariantTextures,
        // which is non-null for every kind except NONE.
        VariantKind kind = data.forest$variantKind();
        if (kind != VariantKind.NONE) cir.setReturnValue(VariantTextures.material(kind));
    }
}
