// Stand-in for Minecraft's ModelBaker.
package net.minecraft.client.resources.model;

public interface ModelBaker {
    interface Interner {
    }
}
