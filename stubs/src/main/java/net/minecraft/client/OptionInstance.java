// Stand-in for Minecraft's OptionInstance: one option value.
package net.minecraft.client;

public class OptionInstance<T> {
    private final String key;
    private T value;

    public OptionInstance(String key, T value) {
        this.key = key;
        this.value = value;
    }

    public String key() {
        return key;
    }

    public T get() {
        return value;
    }

    /**
     * Stores any value unchecked; Minecraft's validates it first.
     */
    public void set(T value) {
        this.value = value;
    }
}
