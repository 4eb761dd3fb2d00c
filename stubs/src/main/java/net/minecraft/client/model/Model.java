// Stand-in for Minecraft's Model: a model part tree with its render type, posed from a state.
package net.minecraft.client.model;

import java.util.function.Function;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public class Model<S> {
    protected final ModelPart root;
    protected final Function<Identifier, RenderType> renderType;

    public Model(ModelPart root, Function<Identifier, RenderType> renderType) {
        this.root = root;
        this.renderType = renderType;
    }

    public ModelPart root() {
        return root;
    }

    public Function<Identifier, RenderType> renderType() {
        return renderType;
    }

    public RenderType renderType(Identifier texture) {
        return renderType.apply(texture);
    }

    public void setupAnim(S state) {
        resetPose();
    }

    public void resetPose() {
        for (ModelPart part : root.getAllParts()) {
            part.resetPose();
        }
    }

}
