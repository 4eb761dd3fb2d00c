// Stand-in for Minecraft's PictureInPictureRenderState: where a picture-in-picture goes.
package net.minecraft.client.renderer.state.gui.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

public interface PictureInPictureRenderState {
    int x0();

    int y0();

    int x1();

    int y1();

    float scale();

    ScreenRectangle scissorArea();

    ScreenRectangle bounds();
}
