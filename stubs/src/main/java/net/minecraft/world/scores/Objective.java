// Stand-in for Minecraft's net.minecraft.world.scores.Objective: a scoreboard objective with its criteria, title and render type.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private final ObjectiveCriteria criteria;
    private Component displayName;
    private ObjectiveCriteria.RenderType renderType;
    private boolean displayAutoUpdate;
    private Object numberFormat;

    public Objective(Scoreboard scoreboard, String name, ObjectiveCriteria criteria, Component displayName,
            ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate, Object numberFormat) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.criteria = criteria;
        this.displayName = displayName;
        this.renderType = renderType;
        this.displayAutoUpdate = displayAutoUpdate;
        this.numberFormat = numberFormat;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public String getName() {
        return name;
    }

    public ObjectiveCriteria getCriteria() {
        return criteria;
    }

    public Component getDisplayName() {
        return displayName;
    }

    /**
     * Both setters here only store the value. In Minecraft they also tell the scoreboard that the
     * objective changed.
     */
    public void setDisplayName(Component displayName) {
        this.displayName = displayName;
    }

    public ObjectiveCriteria.RenderType getRenderType() {
        return renderType;
    }

    public void setRenderType(ObjectiveCriteria.RenderType renderType) {
        this.renderType = renderType;
    }

    public boolean displayAutoUpdate() {
        return displayAutoUpdate;
    }

    public Object numberFormat() {
        return numberFormat;
    }
}
