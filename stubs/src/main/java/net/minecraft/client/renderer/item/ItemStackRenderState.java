// Stand-in for Minecraft's ItemStackRenderState: the item to draw.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemStackRenderState {
    public ItemStack stack = ItemStack.EMPTY;
    public ItemDisplayContext context;

    public void clear() {
        stack = ItemStack.EMPTY;
        context = null;
    }

    public boolean isEmpty() {
        return stack == null || stack.isEmpty();
    }

    /**
     * Draws nothing here; the game's method submits the resolved item layers.
     */
    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int light, int overlay, int outline) {
    }
}
