// Stand-in for Minecraft's MultiPlayerGameMode.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.BlockHitResult;

/**
 * Records each action as a line in sent, and sends packets for item use and container clicks only
 * when connected; breaking a block only tracks its target and sends nothing, unlike Minecraft,
 * which sends block actions to the server.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private GameType playerMode = GameType.SURVIVAL;
    private final List<String> sent = new ArrayList<>();
    private BlockPos destroyBlockPos;
    private boolean isDestroying;
    private int sequence;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public GameType getPlayerMode() {
        return playerMode;
    }

    public void setLocalMode(GameType mode) {
        this.playerMode = mode;
    }

    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        sent.add("use " + hand + " " + hit.getBlockPos() + " " + hit.getDirection());
        if (minecraft.getConnection() != null) minecraft.getConnection().send(new ServerboundUseItemOnPacket(hand, hit, ++sequence));
        // Returns PASS without using the block or item on the client, unlike Minecraft.
        return InteractionResult.PASS;
    }

    /** Asks the server to use the held item, and uses it on the client's side too (a spyglass goes up to the eye). */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        sent.add("use " + hand);
        if (minecraft.getConnection() != null) minecraft.getConnection().send(new ServerboundUseItemPacket(hand, ++sequence));
        ItemStack stack = player.getItemInHand(hand);
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().use(player.level(), player, hand);
    }

    public void handleInventoryButtonClick(int containerId, int buttonId) {
        sent.add("button " + containerId + " " + buttonId);
        if (minecraft.getConnection() != null) minecraft.getConnection().send(new ServerboundContainerButtonClickPacket(containerId, buttonId));
    }

    public void handleContainerInput(int containerId, int slot, int button, ContainerInput input, Player player) {
        sent.add("slot " + containerId + " " + slot + " " + button + " " + input);
        if (minecraft.getConnection() != null)
            minecraft.getConnection().send(new ServerboundContainerClickPacket(containerId, player.containerMenu.getStateId(), (short) slot, (byte) button, input));
    }

    public List<String> sent() {
        return sent;
    }

    public boolean canHurtPlayer() {
        return playerMode == GameType.SURVIVAL || playerMode == GameType.ADVENTURE;
    }

    public boolean startDestroyBlock(BlockPos pos, Direction face) {
        sent.add("start_destroy " + pos + " " + face);
        destroyBlockPos = pos;
        isDestroying = true;
        return true;
    }

    public boolean continueDestroyBlock(BlockPos pos, Direction face) {
        if (!isDestroying || !pos.equals(destroyBlockPos)) {
            return startDestroyBlock(pos, face);
        }
        return true;
    }

    public void stopDestroyBlock() {
        if (isDestroying) {
            sent.add("abort_destroy " + destroyBlockPos);
        }
        isDestroying = false;
    }

    public boolean destroyBlock(BlockPos pos) {
        isDestroying = false;
        return minecraft.level != null && minecraft.level.removeBlock(pos, false);
    }
}
