// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.providers.number.ints.ContextIntProviders: shared int providers.
package net.minecraft.world.level.storage.loot.providers.number.ints;

public class ContextIntProviders {
    public static final ContextIntProvider COOKING_TIME_WOOD_BLOCKS = (context, fallback) -> 300;
}
