// Stand-in for Minecraft's net.minecraft.world.attribute.EnvironmentAttribute: a named environment value with its default.
package net.minecraft.world.attribute;

public class EnvironmentAttribute<T> {
    private final String id;
    private final T defaultValue;

    public EnvironmentAttribute(String id, T defaultValue) {
        this.id = id;
        this.defaultValue = defaultValue;
    }

    public String id() {
        return id;
    }

    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return id;
    }
}
