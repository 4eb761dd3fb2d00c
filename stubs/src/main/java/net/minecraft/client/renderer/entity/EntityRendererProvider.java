// Stand-in for Minecraft's EntityRendererProvider: makes an entity renderer from a context.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    class Context {
        public ModelPart bakeLayer(ModelLayerLocation layer) {
            // Ignores the layer and returns the root of an empty 64 by 64 mesh; the game bakes the
            // model part registered for that layer.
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
