// Stand-in for Minecraft's net.minecraft.world.level.block.entity.SignText: the four lines, colour and glow of one sign side.
package net.minecraft.world.level.block.entity;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public class SignText {
    private final List<Component> messages;
    private final List<Component> filteredMessages;
    private final DyeColor color;
    private final boolean hasGlowingText;

    public SignText() {
        this(List.of(Component.empty(), Component.empty(), Component.empty(), Component.empty()), List.of(Component.empty(), Component.empty(), Component.empty(), Component.empty()), DyeColor.BLACK, false);
    }

    public SignText(List<Component> messages, List<Component> filteredMessages, DyeColor color, boolean hasGlowingText) {
        this.messages = List.copyOf(messages);
        this.filteredMessages = List.copyOf(filteredMessages);
        this.color = color;
        this.hasGlowingText = hasGlowingText;
    }

    public List<Component> getMessages(boolean filtered) {
        return filtered ? filteredMessages : messages;
    }

    public Component getMessage(int index, boolean filtered) {
        return getMessages(filtered).get(index);
    }

    public DyeColor getColor() {
        return color;
    }

    public boolean hasGlowingText() {
        return hasGlowingText;
    }

    /**
     * Any click event counts here, unlike Minecraft, which counts only run-command click events
     * and takes a player whose filter setting picks the lines.
     */
    public boolean hasAnyClickCommands(boolean filtered) {
        for (Component message : getMessages(filtered)) {
            if (message.getStyle().getClickEvent() != null) return true;
        }
        return false;
    }
}
