// Stand-in for Minecraft's PictureInPictureRenderer: draws a state into a texture (here: nothing).
package net.minecraft.client.gui.render.pip;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;

public class PictureInPictureRenderer<T extends PictureInPictureRenderState> {
    protected PictureInPictureRenderer() {
    }

    public Class<T> getRenderStateClass() {
        // Null here; the game's subclasses return their state class.
        return null;
    }

    protected float getTranslateY(int height, int guiScale) {
        return 0.0F;
    }

    protected String getTextureLabel() {
        return getClass().getSimpleName();
    }

    protected void renderToTexture(T renderState, PoseStack poseStack, SubmitNodeCollector nodeCollector) {
    }
}
