// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: a kind of data component, named by id.
package net.minecraft.core.component;

public class DataComponentType<T> {
    private final String name;

    public DataComponentType(String name) {
        this.name = name;
    }

    public String name() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
