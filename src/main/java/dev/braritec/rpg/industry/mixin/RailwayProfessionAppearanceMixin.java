/*
 * Client-side changes to the villager profession render layer for railway workers. Texture lookups
 * for the railway_worker profession are redirected to the vanilla toolsmith. After the layer has
 * queued its own output, a copper-textured RailwayBadgeModel is added for visible adult villagers
 * of RailwayVillager.PROFESSION.
 */
package dev.braritec.rpg.industry.mixin;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.braritec.rpg.client.creature.RailwayBadgeModel;
import dev.braritec.rpg.industry.rail.RailwayVillager;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.VillagerProfessionLayer;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VillagerProfessionLayer.class)
abstract class RailwayProfessionAppearanceMixin {
    /**
     * Created lazily on first use and kept per layer instance, so one model serves every railway
     * villager this layer draws.
     */
    @Unique private RailwayBadgeModel forest$railBadge;

    @ModifyVariable(
            method = "getIdentifier(Ljava/lang/String;Lnet/minecraft/resources/Identifier;)Lnet/minecraft/resources/Identifier;",
            at = @At("HEAD"), argsOnly = true)
    private Identifier forest$approvedWorkApron(Identifier requested) {
        // Only the exact railway_worker identifier is swapped; every other id passes through
        // unchanged.
        if (requested.equals(RailwayVillager.id("railway_worker"))) {
            return Identifier.withDefaultNamespace("toolsmith");
        }
        return requested;
    }

    @Inject(method = "submit(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/SubmitNodeCollector;ILnet/minecraft/client/renderer/entity/state/LivingEntityRenderState;FF)V",
            at = @At("TAIL"))
    private void forest$railIdentity(PoseStack poses, SubmitNodeCollector collector, int packedLight,
                                     LivingEntityRenderState baseState, float yawRotation,
                                     float partialTick, CallbackInfo ci) {
        // Invisible villagers, babies, villagers with no data and other professions get no badge,
        // so for them the vanilla output stands alone.
        if (!(baseState instanceof VillagerRenderState state) || state.isInvisible || state.isBaby
                || state.villagerData == null
                || !state.villagerData.profession().is(RailwayVillager.PROFESSION)) return;
        if (forest$railBadge == null) forest$railBadge = new RailwayBadgeModel();
        // A color of -1 leaves the copper texture untinted, and the overlay is computed with zero
        // white-overlay progress, so only the state's own hurt tint can apply.
        collector.submitModel(forest$railBadge, state, poses,
                RenderTypes.entityCutout(Identifier.withDefaultNamespace("textures/block/copper_block.png")),
                packedLight, LivingEntityRenderer.getOverlayCoords(state, 0.0f), -1, null, 0);
    }
}
