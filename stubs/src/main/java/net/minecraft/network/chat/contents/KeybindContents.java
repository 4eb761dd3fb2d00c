// Stand-in for Minecraft's net.minecraft.network.chat.contents.KeybindContents: the name of a key binding.
package net.minecraft.network.chat.contents;

import java.util.Optional;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;

public record KeybindContents(String name) implements ComponentContents {
    @Override
    public <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return consumer.accept(name);
    }
}
