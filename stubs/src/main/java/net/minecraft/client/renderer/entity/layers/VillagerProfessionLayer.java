// Stand-in for Minecraft's VillagerProfessionLayer.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.state.LivingEntityRenderState;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.resources.Identifier;

public class VillagerProfessionLayer<S extends LivingEntityRenderState, M extends EntityModel<S>> extends RenderLayer<S, M> {
    public VillagerProfessionLayer(RenderLayerParent<S, M> renderer) {
        super(renderer);
    }

    @Override
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, S state, float yRot, float xRot) {
        if (state.isInvisible || !(state instanceof VillagerRenderState villager) || villager.villagerData == null) {
            return;
        }
        // Draws only the profession texture; the game's layer also draws the biome type texture
        // and a level badge.
        villager.villagerData.profession().unwrapKey().ifPresent(key -> coloredCutoutModelCopyLayerRender(
                getParentModel(), getIdentifier("profession", key.identifier()), poseStack, collector, packedLight, state, -1, 1));
    }

    private Identifier getIdentifier(String kind, Identifier id) {
        return id.withPath("textures/entity/villager/" + kind + "/" + id.getPath() + ".png");
    }
}
