// Stand-in for Minecraft's VillagerRenderer: a villager drawn with the villager model and its profession's layer.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.npc.VillagerModel;
import net.minecraft.client.renderer.entity.layers.VillagerProfessionLayer;
import net.minecraft.client.renderer.entity.state.VillagerRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.npc.villager.Villager;

public class VillagerRenderer extends MobRenderer<Villager, VillagerRenderState, VillagerModel> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/villager/villager.png");

    public VillagerRenderer(EntityRendererProvider.Context context) {
        super(context, new VillagerModel(VillagerModel.createBodyLayer().bakeRoot()), 0.5F);
        // The game's renderer also adds head and held-item layers.
        addLayer(new VillagerProfessionLayer<>(this));
    }

    @Override
    public VillagerRenderState createRenderState() {
        return new VillagerRenderState();
    }

    @Override
    public void extractRenderState(Villager villager, VillagerRenderState state, float partialTick) {
        super.extractRenderState(villager, state, partialTick);
        // Sets only villagerData; the game's renderer also fills isUnhappy, which stays false
        // here.
        state.villagerData = villager.getVillagerData();
    }

    @Override
    public Identifier getTextureLocation(VillagerRenderState state) {
        return TEXTURE;
    }
}
