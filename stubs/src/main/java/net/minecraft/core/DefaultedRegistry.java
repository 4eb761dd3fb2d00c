// Stand-in for Minecraft's net.minecraft.core.DefaultedRegistry: a registry that answers a default entry for unknown ids.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface DefaultedRegistry<T> extends Registry<T> {
    Identifier getDefaultKey();
}
