// Stand-in for Minecraft's WitchRenderer: a witch drawn with the witch model and the item she holds.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.monster.witch.WitchModel;
import net.minecraft.client.renderer.entity.layers.WitchItemLayer;
import net.minecraft.client.renderer.entity.state.WitchRenderState;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class WitchRenderer extends MobRenderer<Witch, WitchRenderState, WitchModel> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/witch.png");

    public WitchRenderer(EntityRendererProvider.Context context) {
        super(context, new WitchModel(WitchModel.createBodyLayer().bakeRoot()), 0.5F);
        addLayer(new WitchItemLayer(this));
    }

    @Override
    public WitchRenderState createRenderState() {
        return new WitchRenderState();
    }

    @Override
    public void extractRenderState(Witch witch, WitchRenderState state, float partialTick) {
        super.extractRenderState(witch, state, partialTick);
        ItemStack held = witch.getMainHandItem();
        Minecraft.getInstance().getItemModelResolver().updateForLiving(state.heldItem, held, ItemDisplayContext.GROUND, witch);
        state.isHoldingItem = !held.isEmpty();
        state.isHoldingPotion = held.is(Items.POTION);
    }

    @Override
    public Identifier getTextureLocation(WitchRenderState state) {
        return TEXTURE;
    }
}
