// Stand-in for Minecraft's MeshDefinition: holds the root part definition.
package net.minecraft.client.model.geom.builders;

import java.util.function.UnaryOperator;
import net.minecraft.client.model.geom.PartPose;

public class MeshDefinition {
    private final PartDefinition root;

    public MeshDefinition() {
        this(new PartDefinition(CubeListBuilder.create(), PartPose.ZERO));
    }

    private MeshDefinition(PartDefinition root) {
        this.root = root;
    }

    public PartDefinition getRoot() {
        return root;
    }

    public MeshDefinition transformed(UnaryOperator<PartPose> transform) {
        return new MeshDefinition(root.transformed(transform));
    }

    public MeshDefinition apply(MeshTransformer transformer) {
        return transformer.apply(this);
    }
}
