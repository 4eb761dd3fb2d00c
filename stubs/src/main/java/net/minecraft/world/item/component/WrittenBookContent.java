// Stand-in for Minecraft's net.minecraft.world.item.component.WrittenBookContent: the title, author, generation and pages of a written book.
package net.minecraft.world.item.component;

import java.util.List;
import java.util.Objects;
import net.minecraft.network.chat.Component;
import net.minecraft.server.network.Filterable;

public final class WrittenBookContent {
    private final Filterable<String> title;
    private final String author;
    private final int generation;
    private final List<Filterable<Component>> pages;
    private final boolean resolved;

    @SuppressWarnings("unchecked")
    public WrittenBookContent(Filterable<String> title, String author, int generation, List<? extends Filterable<? extends Component>> pages, boolean resolved) {
        this.title = title;
        this.author = author;
        this.generation = generation;
        this.pages = (List<Filterable<Component>>) List.copyOf(pages);
        this.resolved = resolved;
    }

    public Filterable<String> title() {
        return title;
    }

    public String author() {
        return author;
    }

    public int generation() {
        return generation;
    }

    public List<Filterable<Component>> pages() {
        return pages;
    }

    public boolean resolved() {
        return resolved;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WrittenBookContent w && generation == w.generation && resolved == w.resolved && Objects.equals(title, w.title)
                && Objects.equals(author, w.author) && pages.equals(w.pages);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, author, generation, pages, resolved);
    }
}
