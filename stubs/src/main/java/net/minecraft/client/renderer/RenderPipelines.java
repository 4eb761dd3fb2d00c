// Stand-in for Minecraft's RenderPipelines: named pipelines.
package net.minecraft.client.renderer;

public class RenderPipelines {
    public static final Pipeline GUI_TEXTURED = new Pipeline("gui_textured");

    public record Pipeline(String name) {
    }
}
