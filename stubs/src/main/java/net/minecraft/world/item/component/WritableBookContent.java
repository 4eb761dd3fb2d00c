// Stand-in for Minecraft's net.minecraft.world.item.component.WritableBookContent: the pages of a book and quill.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.server.network.Filterable;

public record WritableBookContent(List<Filterable<String>> pages) {
    public static final WritableBookContent EMPTY = new WritableBookContent(List.of());
}
