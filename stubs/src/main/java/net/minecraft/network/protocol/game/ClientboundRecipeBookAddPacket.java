// Stand-in for Minecraft's net.minecraft.network.protocol.game.ClientboundRecipeBookAddPacket: recipes added to the recipe book.
package net.minecraft.network.protocol.game;

import java.util.List;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.item.crafting.display.RecipeDisplayEntry;

public record ClientboundRecipeBookAddPacket(List<Entry> entries, boolean replace) implements Packet<ClientGamePacketListener> {
    public record Entry(RecipeDisplayEntry contents, byte flags) {
    }
}
