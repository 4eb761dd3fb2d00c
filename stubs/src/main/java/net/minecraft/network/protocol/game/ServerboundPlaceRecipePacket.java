// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundPlaceRecipePacket: the player fills a menu from the recipe book.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.Recipe;

public record ServerboundPlaceRecipePacket(int containerId, ResourceKey<Recipe<?>> recipe, boolean useMaxItems) implements Packet<ServerGamePacketListener> {
}
