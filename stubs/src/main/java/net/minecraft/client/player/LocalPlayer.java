// Stand-in for Minecraft's LocalPlayer: the client's own player with its connection and input.
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.client.ClientRecipeBook;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.level.GameType;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;

public class LocalPlayer extends AbstractClientPlayer {
    public final ClientPacketListener connection;
    public ClientInput input;
    private final ClientRecipeBook recipeBook = new ClientRecipeBook();
    /** The keys the server was last told the player holds. */
    private net.minecraft.world.entity.player.Input lastSentInput = net.minecraft.world.entity.player.Input.EMPTY;

    public ClientRecipeBook getRecipeBook() {
        return recipeBook;
    }

    public void closeContainer() {
        connection.send(new ServerboundContainerClosePacket(containerMenu.containerId));
        clientSideCloseContainer();
    }

    public void clientSideCloseContainer() {
        containerMenu = inventoryMenu;
        Minecraft.getInstance().setScreenAndShow(null);
    }

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection, UUID uuid, String name) {
        super(level, uuid, name);
        this.connection = connection;
        this.input = new KeyboardInput(minecraft.options);
    }

    /** The client's own player plays in the game mode its game mode holds. */
    @Override
    public boolean isCreative() {
        MultiPlayerGameMode gameMode = Minecraft.getInstance().gameMode;
        return gameMode != null && gameMode.getPlayerMode() == GameType.CREATIVE;
    }

    /** The client's player sneaks while its input holds the sneak key. */
    @Override
    public boolean isShiftKeyDown() {
        return input != null && input.keyPresses.shift();
    }

    /** Each tick the player reads its keys, and the server is told when the keys it holds changed. */
    @Override
    public void tick() {
        super.tick();
        if (!input.keyPresses.equals(lastSentInput)) {
            connection.send(new net.minecraft.network.protocol.game.ServerboundPlayerInputPacket(input.keyPresses));
            lastSentInput = input.keyPresses;
        }
    }

    @Override
    public void aiStep() {
        input.tick();
        super.aiStep();
    }

    public boolean isSprintingPossible(boolean enoughImpulse) {
        return enoughImpulse && !isUsingItem();
    }
}
