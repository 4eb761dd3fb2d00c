// Stand-in for Minecraft's net.minecraft.network.chat.ChatType: a chat message kind and its decoration key.
package net.minecraft.network.chat;

import java.util.Map;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;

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

    public static final ResourceKey<ChatType> CHAT = ResourceKey.create(ResourceKey.createRegistryKey(Identifier.withDefaultNamespace("chat_type")), Identifier.withDefaultNamespace("chat"));
    private static final Map<ResourceKey<ChatType>, ChatType> TYPES = Map.of(CHAT, new ChatType("chat.type.text"));

    /** The chat type under the key, bound to the entity that sends the message (its display name). */
    public static Bound bind(ResourceKey<ChatType> key, Entity entity) {
        return new Bound(Holder.direct(TYPES.get(key)), entity.getDisplayName(), Optional.empty());
    }
}
