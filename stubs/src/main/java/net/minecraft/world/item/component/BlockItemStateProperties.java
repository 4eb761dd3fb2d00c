// Stand-in for Minecraft's net.minecraft.world.item.component.BlockItemStateProperties: block state properties a placed block item carries.
package net.minecraft.world.item.component;

import java.util.Map;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public record BlockItemStateProperties(Map<String, String> properties) {
    public static final BlockItemStateProperties EMPTY = new BlockItemStateProperties(Map.of());

    public BlockState apply(BlockState state) {
        BlockState result = state;
        for (Property<?> property : state.getProperties()) {
            String value = properties.get(property.getName());
            if (value != null) result = with(result, property, value);
        }
        return result;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }

    public boolean isEmpty() {
        return properties.isEmpty();
    }
}
