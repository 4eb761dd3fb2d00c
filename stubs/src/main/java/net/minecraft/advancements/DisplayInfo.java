// Stand-in for Minecraft's net.minecraft.advancements.DisplayInfo: how an advancement shows, with its tree position.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public class DisplayInfo {
    private final Component title;
    private final Component description;
    private float x;
    private float y;

    public DisplayInfo(Component title, Component description) {
        this.title = title;
        this.description = description;
    }

    public Component getTitle() {
        return title;
    }

    public Component getDescription() {
        return description;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public void setLocation(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
