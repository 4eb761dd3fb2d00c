// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl: the play-time listener of one player.
package net.minecraft.server.network;

import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundClientCommandPacket;
import net.minecraft.network.protocol.game.ServerboundContainerButtonClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundInteractPacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.network.protocol.game.ServerboundPlaceRecipePacket;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerCommandPacket;
import net.minecraft.network.protocol.game.ServerboundPlayerInputPacket;
import net.minecraft.network.protocol.game.ServerboundSetBeaconPacket;
import net.minecraft.network.protocol.game.ServerboundSetCarriedItemPacket;
import net.minecraft.network.protocol.game.ServerboundSetCreativeModeSlotPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.inventory.BeaconMenu;
import net.minecraft.world.inventory.RecipeBookMenu;
import net.minecraft.world.phys.EntityHitResult;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl implements ServerGamePacketListener {
    public ServerPlayer player;
    private boolean clientLoaded = true;
    private int ackBlockChangesUpTo = -1;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        super(server, connection, cookie);
        this.player = player;
        player.connection = this;
    }

    public ServerPlayer getPlayer() {
        return player;
    }

    public void ackBlockChangesUpTo(int sequence) {
        ackBlockChangesUpTo = Math.max(ackBlockChangesUpTo, sequence);
    }

    public boolean isAcceptingMessages() {
        return connection.isConnected();
    }

    public boolean hasClientLoaded() {
        return clientLoaded;
    }

    public void markClientLoaded() {
        clientLoaded = true;
    }

    public void teleport(double x, double y, double z, float yRot, float xRot) {
        // Only the server-side position changes here; Minecraft also sends the client a position
        // packet and waits for it to confirm the teleport.
        player.snapTo(x, y, z, yRot, xRot);
    }

    public void handleUseItemOn(ServerboundUseItemOnPacket packet) {
        ackBlockChangesUpTo(packet.sequence());
        player.gameMode.useItemOn(player, player.level(), player.getItemInHand(packet.hand()), packet.hand(), packet.hitResult());
    }

    public void handleUseItem(ServerboundUseItemPacket packet) {
        ackBlockChangesUpTo(packet.sequence());
        player.gameMode.useItem(player, player.level(), player.getItemInHand(packet.hand()), packet.hand());
    }

    public void handlePlayerAction(ServerboundPlayerActionPacket packet) {
        switch (packet.getAction()) {
            case START_DESTROY_BLOCK, ABORT_DESTROY_BLOCK, STOP_DESTROY_BLOCK -> player.gameMode.handleBlockBreakAction(packet.getPos(), packet.getAction(),
                    packet.getDirection(), player.level().getMaxY(), packet.getSequence());
            case RELEASE_USE_ITEM -> player.releaseUsingItem();
            case DROP_ITEM, DROP_ALL_ITEMS -> {
                if (!player.isSpectator()) player.drop(packet.getAction() == ServerboundPlayerActionPacket.Action.DROP_ALL_ITEMS);
            }
            case SWAP_ITEM_WITH_OFFHAND -> {
                net.minecraft.world.item.ItemStack offhand = player.getItemInHand(InteractionHand.OFF_HAND);
                player.setItemInHand(InteractionHand.OFF_HAND, player.getItemInHand(InteractionHand.MAIN_HAND));
                player.setItemInHand(InteractionHand.MAIN_HAND, offhand);
                player.stopUsingItem();
            }
            default -> {
            }
        }
        ackBlockChangesUpTo(packet.getSequence());
    }

    public void handleMovePlayer(ServerboundMovePlayerPacket packet) {
        double x = player.getX(), y = player.getY(), z = player.getZ();
        // The stub moves the player straight to the position the packet gives, with no speed,
        // collision or invalid-coordinate checks; Minecraft checks the move and may reject or
        // correct it.
        player.snapTo(packet.getX(player.getX()), packet.getY(player.getY()), packet.getZ(player.getZ()), packet.getYRot(player.getYRot()),
                packet.getXRot(player.getXRot()));
        player.setOnGround(packet.isOnGround());
        player.checkMovementStatistics(player.getX() - x, player.getY() - y, player.getZ() - z);
    }

    /** The player's client moved the vehicle the player steers: it is where the client put it. */
    public void handleMoveVehicle(ServerboundMoveVehiclePacket packet) {
        Entity vehicle = player.getRootVehicle();
        if (vehicle == player || vehicle.getControllingPassenger() != player) return;
        // As with the player's own move, the vehicle goes where the client says, with none of
        // Minecraft's checks on how far or how wrongly it moved.
        vehicle.snapTo(packet.position(), packet.yRot(), packet.xRot());
        vehicle.setOnGround(packet.onGround());
    }

    /**
     * The player attacks the entity or uses it with a hand at a point on it. Fabric API's AttackEntityCallback or
     * UseEntityCallback has the first say, after this method's head and before the player's step: a result other
     * than PASS stands instead of the attack or the use.
     */
    public void handleInteract(ServerboundInteractPacket packet) {
        // No reach check is made here; Minecraft ignores an interaction with an entity too far
        // from the player.
        Entity target = player.level().getEntity(packet.getEntityId());
        if (target == null) return;
        if (packet.isAttack()) {
            if (AttackEntityCallback.EVENT.invoker().interact(player, player.level(), InteractionHand.MAIN_HAND, target, null) == InteractionResult.PASS)
                player.attack(target);
        } else if (UseEntityCallback.EVENT.invoker().interact(player, player.level(), packet.getHand(), target,
                new EntityHitResult(target, packet.getLocation())) == InteractionResult.PASS) {
            player.interactOn(target, packet.getHand(), packet.getLocation());
        }
    }

    public void handleContainerClick(ServerboundContainerClickPacket packet) {
        if (player.containerMenu.containerId == packet.containerId()) {
            player.containerMenu.clicked(packet.slotNum(), packet.buttonNum(), packet.containerInput(), player);
            player.containerMenu.broadcastChanges();
        }
    }

    public void handleContainerButtonClick(ServerboundContainerButtonClickPacket packet) {
        if (player.containerMenu.containerId == packet.containerId() && player.containerMenu.clickMenuButton(player, packet.buttonId()))
            player.containerMenu.broadcastChanges();
    }

    /** A crafter's grid slot toggled on or off in its open menu, by one who isn't a spectator. */
    public void handleContainerSlotStateChanged(net.minecraft.network.protocol.game.ServerboundContainerSlotStateChangedPacket packet) {
        if (!player.isSpectator() && player.containerMenu.containerId == packet.containerId()
                && player.containerMenu instanceof net.minecraft.world.inventory.CrafterMenu crafter) crafter.setSlotState(packet.slotId(), packet.newState());
    }

    public void handlePlaceRecipe(ServerboundPlaceRecipePacket packet) {
        if (player.containerMenu.containerId != packet.containerId() || !(player.containerMenu instanceof RecipeBookMenu menu)) return;
        server.getRecipeManager().byKey(packet.recipe())
                .ifPresent(recipe -> menu.handlePlacement(packet.useMaxItems(), player.isCreative(), recipe, player.level(), player.getInventory()));
    }

    public void handleContainerClose(ServerboundContainerClosePacket packet) {
        if (player.containerMenu.containerId == packet.getContainerId()) player.doCloseContainer();
    }

    public void handlePlayerInput(ServerboundPlayerInputPacket packet) {
        player.setLastClientInput(packet.input());
        player.setShiftKeyDown(packet.input().shift());
    }

    public void handleChatCommand(ServerboundChatCommandPacket packet) {
        // The command runs at once, without Minecraft's chat ordering, signature and spam checks.
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), packet.command());
    }

    /** The player's chat line goes to everyone on the server. */
    public void handleChat(ServerboundChatPacket packet) {
        broadcastChatMessage(new PlayerChatMessage(player.getUUID(), packet.message()));
    }

    public void handleSetCreativeModeSlot(ServerboundSetCreativeModeSlotPacket packet) {
        // A negative slot, which Minecraft takes as dropping the stack from creative mode, is
        // ignored here.
        if (player.isCreative() && packet.slotNum() >= 0 && packet.slotNum() < player.inventoryMenu.slots.size())
            player.inventoryMenu.getSlot(packet.slotNum()).set(packet.itemStack());
    }

    public void handleSetCarriedItem(ServerboundSetCarriedItemPacket packet) {
        if (packet.slot() >= 0 && packet.slot() < 9) player.getInventory().setSelectedSlot(packet.slot());
    }

    public void handlePlayerCommand(ServerboundPlayerCommandPacket packet) {
        switch (packet.getAction()) {
            case START_SPRINTING -> player.setSprinting(true);
            case STOP_SPRINTING -> player.setSprinting(false);
            case START_FALL_FLYING -> {
                if (!player.tryToStartFallFlying()) player.stopFallFlying();
            }
            // The rider let go of a charged jump, or ended it: the vehicle it steers hears of it.
            case START_RIDING_JUMP -> {
                if (player.getControlledVehicle() instanceof PlayerRideableJumping vehicle && vehicle.canJump() && packet.getData() > 0)
                    vehicle.handleStartJump(packet.getData());
            }
            case STOP_RIDING_JUMP -> {
                if (player.getControlledVehicle() instanceof PlayerRideableJumping vehicle) vehicle.handleStopJump();
            }
            default -> {
            }
        }
    }

    /** A dead player's client asks to respawn: the player list brings the player back. */
    public void handleClientCommand(ServerboundClientCommandPacket packet) {
        // Only respawn is handled; a request for statistics, which Minecraft answers, does nothing
        // here.
        if (packet.getAction() == ServerboundClientCommandPacket.Action.PERFORM_RESPAWN && player.getHealth() <= 0.0F)
            player = server.getPlayerList().respawn(player, false, Entity.RemovalReason.KILLED);
    }

    /** The lines the player wrote on a sign it can reach go on that side of the sign. */
    public void handleSignUpdate(net.minecraft.network.protocol.game.ServerboundSignUpdatePacket packet) {
        // The lines go on the sign as sent, without Minecraft's text filtering.
        if (player.level().getBlockEntity(packet.getPos()) instanceof net.minecraft.world.level.block.entity.SignBlockEntity sign)
            sign.updateSignText(player, packet.isFrontText(), java.util.List.of(packet.getLines()));
    }

    /** The name typed in the open anvil, while it is still valid. */
    public void handleRenameItem(net.minecraft.network.protocol.game.ServerboundRenameItemPacket packet) {
        if (player.containerMenu instanceof net.minecraft.world.inventory.AnvilMenu menu && menu.stillValid(player)) menu.setItemName(packet.getName());
    }

    /** The powers the player picked in the open beacon menu, while it is still valid. */
    public void handleSetBeaconPacket(ServerboundSetBeaconPacket packet) {
        if (player.containerMenu instanceof BeaconMenu menu && menu.stillValid(player)) menu.updateEffects(packet.primary(), packet.secondary());
    }

    private void broadcastChatMessage(PlayerChatMessage message) {
        server.getPlayerList().broadcastChatMessage(message, player, ChatType.bind(ChatType.CHAT, player));
    }

    private boolean noBlocksAround(Entity entity) {
        return BlockPos.betweenClosedStream(entity.getBoundingBox().inflate(0.0625).expandTowards(0.0, -0.55, 0.0))
                .allMatch(pos -> entity.level().getBlockState(pos).isAir());
    }

    @Override
    public void onDisconnect(DisconnectionDetails details) {
        // Fabric API's DISCONNECT fires at the head, before the player leaves the list.
        net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
        // No left-the-game message is broadcast here, unlike Minecraft.
        player.disconnect();
        server.getPlayerList().remove(player);
    }
}
