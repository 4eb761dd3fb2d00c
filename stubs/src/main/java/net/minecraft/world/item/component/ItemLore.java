// Stand-in for Minecraft's net.minecraft.world.item.component.ItemLore: the lore lines of a stack.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines, List<Component> styledLines) {
    public static final ItemLore EMPTY = new ItemLore(List.of());

    public ItemLore(List<? extends Component> lines) {
        // Minecraft styles each styledLines entry dark purple and italic, but here they equal
        // lines unchanged.
        this(List.copyOf(lines), List.copyOf(lines));
    }

    public ItemLore withLineAdded(Component line) {
        List<Component> list = new java.util.ArrayList<>(lines);
        list.add(line);
        return new ItemLore(List.copyOf(list));
    }
}
