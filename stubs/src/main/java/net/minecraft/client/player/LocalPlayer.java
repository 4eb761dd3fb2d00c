// Stand-in for Minecraft's LocalPlayer: the client's own player with its connection and input.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public ClientInput input;
    private final ClientRecipeBook recipeBook = new ClientRecipeBook();

    public ClientRecipeBook getRecipeBook() {
        return recipeBook;
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
        Minecraft.getInstance().setScreenAndShow(null);
    }

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, UUID uuid, String name) {
        super(level, uuid, name);
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    public boolean isSprintingPossible(boolean enoughImpulse) {
        return enoughImpulse && !isUsingItem();
    }
}
