// Stand-in for Minecraft's BlockEntityRendererProvider: makes a block entity renderer from a context.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity, S extends BlockEntityRenderState> {
    BlockEntityRenderer<T, S> create(Context context);

    class Context {
        public ModelPart bakeLayer(ModelLayerLocation layer) {
            // Ignores the layer and bakes an empty 64×64 root with no named children, whereas
            // Minecraft bakes the layer's registered model.
            return LayerDefinition.create(new MeshDefinition(), 64, 64).bakeRoot();
        }

        public ItemModelResolver itemModelResolver() {
            return Minecraft.getInstance().getItemModelResolver();
        }

        public ItemModelResolver getItemModelResolver() {
            return Minecraft.getInstance().getItemModelResolver();
        }
    }
}
