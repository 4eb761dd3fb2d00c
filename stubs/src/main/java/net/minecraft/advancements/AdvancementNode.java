// Stand-in for Minecraft's net.minecraft.advancements.AdvancementNode: a node of the advancement tree with its layout position.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.List;

public class AdvancementNode {
    private final AdvancementHolder holder;
    private final AdvancementNode parent;
    private final List<AdvancementNode> children = new ArrayList<>();
    private float x;
    private float y;

    public AdvancementNode(AdvancementHolder holder, AdvancementNode parent) {
        this.holder = holder;
        this.parent = parent;
        if (parent != null) parent.children.add(this);
    }

    public Advancement advancement() {
        return holder.value();
    }

    public AdvancementHolder holder() {
        return holder;
    }

    public AdvancementNode parent() {
        return parent;
    }

    public Iterable<AdvancementNode> children() {
        return children;
    }

    public float x() {
        return x;
    }

    public float y() {
        return y;
    }

    public void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
        holder.value().display().ifPresent(d -> d.setLocation(x, y));
    }
}
