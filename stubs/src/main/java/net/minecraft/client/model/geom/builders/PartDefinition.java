// Stand-in for Minecraft's PartDefinition: a named tree of cube lists and poses.
package net.minecraft.client.model.geom.builders;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;

public class PartDefinition {
    private final CubeListBuilder cubes;
    private final PartPose partPose;
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    public PartDefinition(CubeListBuilder cubes, PartPose partPose) {
        this.cubes = cubes;
        this.partPose = partPose;
    }

    public PartDefinition addOrReplaceChild(String name, CubeListBuilder cubes, PartPose pose) {
        PartDefinition child = new PartDefinition(cubes, pose);
        PartDefinition old = children.put(name, child);
        if (old != null) {
            child.children.putAll(old.children);
        }
        return child;
    }

    public PartDefinition addOrReplaceChild(String name, PartDefinition child) {
        // A child being replaced loses its own children here, unlike Minecraft, which copies them
        // onto the new child as the other overload does.
        children.put(name, child);
        return child;
    }

    public PartDefinition clearRecursively() {
        PartDefinition copy = new PartDefinition(CubeListBuilder.create(), partPose);
        for (Map.Entry<String, PartDefinition> child : children.entrySet()) {
            copy.children.put(child.getKey(), child.getValue().clearRecursively());
        }
        return copy;
    }

    public void clearChild(String name) {
        PartDefinition child = children.get(name);
        if (child != null) {
            PartDefinition cleared = new PartDefinition(CubeListBuilder.create(), child.partPose);
            cleared.children.putAll(child.children);
            children.put(name, cleared);
        }
    }

    public PartDefinition getChild(String name) {
        return children.get(name);
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public Set<Map.Entry<String, PartDefinition>> getChildren() {
        return children.entrySet();
    }

    public PartPose partPose() {
        return partPose;
    }

    public PartDefinition transformed(UnaryOperator<PartPose> transform) {
        PartDefinition copy = new PartDefinition(cubes, transform.apply(partPose));
        copy.children.putAll(children);
        return copy;
    }

    public ModelPart bake(int texWidth, int texHeight) {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        for (Map.Entry<String, PartDefinition> entry : children.entrySet()) {
            baked.put(entry.getKey(), entry.getValue().bake(texWidth, texHeight));
        }
        List<ModelPart.Cube> list = new ArrayList<>();
        for (CubeListBuilder.Box box : cubes.boxes()) {
            list.add(box.bake(texWidth, texHeight));
        }
        ModelPart part = new ModelPart(list, baked);
        part.setInitialPose(partPose);
        part.loadPose(partPose);
        return part;
    }
}
