// Stand-in for Fabric API's LevelRenderContext: the extracted level state and where a listener submits what it draws.
package net.fabricmc.fabric.api.client.rendering.v1.level;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;

public class LevelRenderContext {
    private final LevelRenderState levelState;
    private final PoseStack poseStack;
    private final SubmitNodeCollector submitNodeCollector;

    public LevelRenderContext(LevelRenderState levelState, PoseStack poseStack, SubmitNodeCollector submitNodeCollector) {
        this.levelState = levelState;
        this.poseStack = poseStack;
        this.submitNodeCollector = submitNodeCollector;
    }

    public LevelRenderState levelState() {
        return levelState;
    }

    public PoseStack poseStack() {
        return poseStack;
    }

    public SubmitNodeCollector submitNodeCollector() {
        return submitNodeCollector;
    }
}
