// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderer: the first-person hands and held items pass, which draws nothing here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;

public class FirstPersonHandsAndItemsRenderer {
    public void submitHandsWithItems(float partialTick, PoseStack poseStack, SubmitNodeCollector collector, PlayerRenderState player, FirstPersonHandsAndItemsRenderState hands) {
    }
}
