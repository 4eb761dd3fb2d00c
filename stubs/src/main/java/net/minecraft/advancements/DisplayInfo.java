// Stand-in for Minecraft's net.minecraft.advancements.DisplayInfo: how an advancement shows, with its tree position.
package net.minecraft.advancements;

import net.minecraft.network.chat.Component;

public class DisplayInfo {
    /** The display of an advancement file: its title, description and whether it is told in chat (the icon and frame are the client's to draw). */
    public static final com.mojang.serialization.Codec<DisplayInfo> CODEC = com.mojang.serialization.codecs.RecordCodecBuilder.create(instance -> instance.group(
            net.minecraft.network.chat.ComponentSerialization.CODEC.fieldOf("title").forGetter(DisplayInfo::getTitle),
            net.minecraft.network.chat.ComponentSerialization.CODEC.fieldOf("description").forGetter(DisplayInfo::getDescription),
            com.mojang.serialization.Codec.BOOL.optionalFieldOf("announce_to_chat", true).forGetter(DisplayInfo::shouldAnnounceChat))
            .apply(instance, DisplayInfo::new));

    private final Component title;
    private final Component description;
    private final boolean announceChat;
    private float x;
    private float y;

    public DisplayInfo(Component title, Component description) {
        this(title, description, true);
    }

    public DisplayInfo(Component title, Component description, boolean announceChat) {
        this.title = title;
        this.description = description;
        this.announceChat = announceChat;
    }

    public Component getTitle() {
        return title;
    }

    public Component getDescription() {
        return description;
    }

    public boolean shouldAnnounceChat() {
        return announceChat;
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
