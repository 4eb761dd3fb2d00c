// Stand-in for Minecraft's net.minecraft.network.chat.ChatType: a chat message kind and its decoration key.
package net.minecraft.network.chat;

import java.util.Optional;
import net.minecraft.core.Holder;

public class ChatType {
    private final String translationKey;

    public ChatType(String translationKey) {
        this.translationKey = translationKey;
    }

    public String translationKey() {
        return translationKey;
    }

    public record Bound(Holder<ChatType> chatType, Component name, Optional<Component> targetName) {
        public Component decorate(Component content) {
            return Component.translatable(chatType.value().translationKey(), name, content);
        }
    }
}
