// Stand-in for Minecraft's net.minecraft.world.item.component.TooltipDisplay: which tooltip parts are hidden.
package net.minecraft.world.item.component;

import java.util.SequencedSet;
import net.minecraft.core.component.DataComponentType;

public record TooltipDisplay(boolean hideTooltip, SequencedSet<DataComponentType<?>> hiddenComponents) {
    public boolean shows(DataComponentType<?> type) {
        return !hideTooltip && !hiddenComponents.contains(type);
    }
}
