// Stand-in for Minecraft's net.minecraft.world.scores.criteria.ObjectiveCriteria: an objective criterion with its render type.
package net.minecraft.world.scores.criteria;

public class ObjectiveCriteria {
    public static final ObjectiveCriteria DUMMY = new ObjectiveCriteria("dummy", false, RenderType.INTEGER);

    private final String name;
    private final boolean readOnly;
    private final RenderType renderType;

    /**
     * Registers nothing, unlike Minecraft, which adds each criterion to a by-name cache.
     */
    public ObjectiveCriteria(String name, boolean readOnly, RenderType renderType) {
        this.name = name;
        this.readOnly = readOnly;
        this.renderType = renderType;
    }

    public String getName() {
        return name;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public RenderType getDefaultRenderType() {
        return renderType;
    }

    public enum RenderType { INTEGER, HEARTS }
}
