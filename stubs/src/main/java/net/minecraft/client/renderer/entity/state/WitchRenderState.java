// Stand-in for Minecraft's WitchRenderState.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.item.ItemStackRenderState;

public class WitchRenderState extends LivingEntityRenderState {
    public final ItemStackRenderState heldItem = new ItemStackRenderState();
    public boolean isHoldingItem;
    public boolean isHoldingPotion;
}
