// Stand-in for Minecraft's net.minecraft.util.context.ContextKey: a typed key into a ContextMap, named by id.
package net.minecraft.util.context;

import net.minecraft.resources.Identifier;

public record ContextKey<T>(Identifier name) {
    public static <T> ContextKey<T> vanilla(String name) {
        return new ContextKey<>(Identifier.withDefaultNamespace(name));
    }

    @Override
    public String toString() {
        return "<parameter " + name + ">";
    }
}
