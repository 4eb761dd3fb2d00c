// Stand-in for Minecraft's net.minecraft.world.level.levelgen.structure.pools.SinglePoolElement: a jigsaw pool element made of one template.
package net.minecraft.world.level.levelgen.structure.pools;

import net.minecraft.resources.Identifier;

public class SinglePoolElement extends StructurePoolElement {
    protected final Identifier template;

    public SinglePoolElement(Identifier template) {
        this.template = template;
    }

    public Identifier getTemplateLocation() {
        return template;
    }
}
