// Stand-in for the colour families in Minecraft's Items (dyes, wool, beds, ...): one stand-in item per dye colour.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

public class ColoredItems {
    private final Map<DyeColor, Item> items = new EnumMap<>(DyeColor.class);

    ColoredItems(Function<DyeColor, Item> maker) {
        for (DyeColor color : DyeColor.values()) items.put(color, maker.apply(color));
    }

    public Item pick(DyeColor color) {
        return items.get(color);
    }

    public Item white() {
        return pick(DyeColor.WHITE);
    }

    public Item gray() {
        return pick(DyeColor.GRAY);
    }

    public Item lime() {
        return pick(DyeColor.LIME);
    }
}
