// Stand-in for Minecraft's AvatarRenderer: renders players.
package net.minecraft.client.renderer.entity.player;

import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.player.Player;

public class AvatarRenderer extends LivingEntityRenderer<Player, AvatarRenderState, PlayerModel> {
    public AvatarRenderer(EntityRendererProvider.Context context, boolean slim) {
        // Bakes the mesh directly and adds no layers; the game's renderer bakes from the context
        // and adds armor, cape and held-item layers.
        super(context, new PlayerModel(net.minecraft.client.model.geom.builders.LayerDefinition.create(
                PlayerModel.createMesh(net.minecraft.client.model.geom.builders.CubeDeformation.NONE, slim), 64, 64).bakeRoot(), slim), 0.5F);
    }

    /** A player's state carries its id and its skin, whose body texture it is drawn with. */
    @Override
    public void extractRenderState(Player player, AvatarRenderState state, float partialTick) {
        super.extractRenderState(player, state, partialTick);
        state.id = player.getId();
        if (player instanceof net.minecraft.client.player.AbstractClientPlayer client) state.skin = client.getSkin();
    }

    @Override
    public net.minecraft.resources.Identifier getTextureLocation(AvatarRenderState state) {
        return state.skin == null ? null : state.skin.body().texturePath();
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }
}
