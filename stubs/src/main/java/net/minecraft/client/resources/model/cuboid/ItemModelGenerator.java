// Stand-in for Minecraft's ItemModelGenerator.
package net.minecraft.client.resources.model.cuboid;

public class ItemModelGenerator {
}
