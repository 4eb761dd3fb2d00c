// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents: the own text of one component.
package net.minecraft.network.chat;

import java.util.Optional;

public interface ComponentContents {
    <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer);
}
