// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayerGameMode: a player's game mode (current and previous).
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.protocol.game.ServerboundPlayerActionPacket;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    protected final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private GameType previousGameModeForPlayer;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public boolean changeGameModeForPlayer(GameType gameType) {
        if (gameType == gameModeForPlayer) return false;
        setGameModeForPlayer(gameType, gameModeForPlayer);
        player.onUpdateAbilities();
        return true;
    }

    /** Sets the game modes (a saved player's too) and the abilities the mode gives. */
    protected void setGameModeForPlayer(GameType gameType, GameType previousGameType) {
        previousGameModeForPlayer = previousGameType;
        gameModeForPlayer = gameType;
        // Creative builds at once; creative and spectator may fly and take no harm; a spectator flies; the others walk.
        net.minecraft.world.entity.player.Abilities abilities = player.getAbilities();
        boolean free = gameType == GameType.CREATIVE || gameType == GameType.SPECTATOR;
        abilities.instabuild = gameType == GameType.CREATIVE;
        abilities.mayfly = free;
        abilities.invulnerable = free;
        if (gameType == GameType.SPECTATOR) abilities.flying = true;
        else if (!free) abilities.flying = false;
        abilities.mayBuild = !gameType.isBlockPlacingRestricted();
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public GameType getPreviousGameModeForPlayer() {
        return previousGameModeForPlayer;
    }

    /**
     * Breaks on stop, or on start in creative, ignoring face and sequence; Minecraft also checks
     * reach and mining progress and acknowledges the sequence.
     */
    public void handleBlockBreakAction(BlockPos pos, ServerboundPlayerActionPacket.Action action, Direction face, int maxY, int sequence) {
        if (pos.getY() > maxY) return;
        if (action == ServerboundPlayerActionPacket.Action.STOP_DESTROY_BLOCK
                || action == ServerboundPlayerActionPacket.Action.START_DESTROY_BLOCK && isCreative()) destroyBlock(pos);
    }

    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        // Minecraft also refuses game-master blocks such as command blocks to a player who may not
        // use them; this stub does not.
        if (state.isAir() || gameModeForPlayer == GameType.SPECTATOR || gameModeForPlayer == GameType.ADVENTURE) return false;
        // Fabric API's PlayerBlockBreakEvents.BEFORE may keep the block; then it hears it is about to break, goes (AFTER
        // hears of it), and then, out of creative and with the right tool, drops through playerDestroy.
        net.minecraft.world.level.block.entity.BlockEntity blockEntity = level.getBlockEntity(pos);
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, blockEntity)) return false;
        BlockState destroyed = state.getBlock().playerWillDestroy(level, pos, state, player);
        boolean removed = level.removeBlock(pos, false);
        if (removed) PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, destroyed, blockEntity);
        if (gameModeForPlayer == GameType.CREATIVE) return removed;
        // Out of creative the held item mines the block (a tool wears), then a removed block drops with the tool as it was.
        ItemStack held = player.getMainHandItem();
        ItemStack tool = held.copy();
        boolean correct = player.hasCorrectToolForDrops(destroyed);
        held.mineBlock(level, destroyed, pos, player);
        if (removed && correct)
            destroyed.getBlock().playerDestroy(level, player, pos, destroyed, blockEntity, tool);
        return removed;
    }

    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        // Minecraft also passes on an item that is on cooldown; this stub never checks cooldowns.
        if (gameModeForPlayer == GameType.SPECTATOR || stack.isEmpty()) return InteractionResult.PASS;
        return stack.getItem().use(level, player, hand);
    }

    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        // Minecraft lets a spectator open a block's menu, such as a chest's; here a spectator
        // always gets PASS.
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        boolean bypassBlock = player.isSecondaryUseActive() && (!player.getMainHandItem().isEmpty() || !player.getOffhandItem().isEmpty());
        if (!bypassBlock) {
            BlockState state = level.getBlockState(hit.getBlockPos());
            InteractionResult result = state.useItemOn(stack, level, player, hand, hit);
            if (result.consumesAction()) return result;
            if (result == InteractionResult.TRY_WITH_EMPTY_HAND && hand == InteractionHand.MAIN_HAND) {
                InteractionResult empty = state.useWithoutItem(level, player, hit);
                if (empty.consumesAction()) return empty;
            }
        }
        if (stack.isEmpty()) return InteractionResult.PASS;
        return stack.useOn(new UseOnContext(player, hand, hit));
    }

    public boolean isSurvival() {
        return gameModeForPlayer == GameType.SURVIVAL || gameModeForPlayer == GameType.ADVENTURE;
    }

    public boolean isCreative() {
        return gameModeForPlayer == GameType.CREATIVE;
    }
}
