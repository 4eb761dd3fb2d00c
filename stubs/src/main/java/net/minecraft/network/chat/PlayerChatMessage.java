// Stand-in for Minecraft's net.minecraft.network.chat.PlayerChatMessage: a chat message a player sent.
package net.minecraft.network.chat;

import java.util.UUID;

public record PlayerChatMessage(UUID sender, String signedContent) {
    public Component decoratedContent() {
        return Component.literal(signedContent);
    }
}
