// Stand-in for Minecraft's net.minecraft.world.level.block.state.properties.Property: a named block-state property with its possible values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

/**
 * Equality is identity here, unlike the game's property, which compares name, value class and
 * values.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> valueClass;

    protected Property(String name, Class<T> valueClass) {
        this.name = name;
        this.valueClass = valueClass;
    }

    public String getName() {
        return name;
    }

    public Class<T> getValueClass() {
        return valueClass;
    }

    public abstract List<T> getPossibleValues();

    public abstract String getName(T value);

    public Optional<T> getValue(String text) {
        for (T value : getPossibleValues()) {
            if (getName(value).equals(text)) return Optional.of(value);
        }
        return Optional.empty();
    }

    public Value<T> value(T value) {
        return new Value<>(this, value);
    }

    public record Value<T extends Comparable<T>>(Property<T> property, T value) {
        @Override
        public String toString() {
            return property.getName() + "=" + property.getName(value);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
