/*
 * Turns a stack into a one-use trip home: on the server it teleports the holder to their bed or
 * charged respawn anchor. The client half only reports success. The server half runs a chain of
 * checks: cooldown, player state, the injected predicate, a stored respawn point, world and border
 * bounds, and a still-valid bed or anchor with a free stand-up spot. Any failure goes through fail
 * and leaves the stack untouched. Motion is cleared, a cooldown is set and one stone is consumed
 * only after a successful teleport.
 */
package dev.braritec.rpg.travel;

import dev.braritec.rpg.pvp.SurvivalCombat;

import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.AbstractBedBlock;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

public final class HearthStoneItem extends Item {
    /**
     * Extra gate tested after the built-in state checks; the one-argument constructor passes a
     * predicate that always returns true.
     */
    private final Predicate<ServerPlayer> allowed;

    public HearthStoneItem(Properties properties) {
        this(properties, player -> true);
    }

    /**
     * Keeps the given registry id but always reports the same fixed model identifier, whatever the
     * key.
     */
    public static Properties properties(ResourceKey<Item> key) {
        return new Properties() {
            @Override
            public Identifier effectiveModel() {
                return Identifier.fromNamespaceAndPath("braritec_rpg", "hearth_stone");
            }
        }.setId(key);
    }

    public HearthStoneItem(Properties properties, Predicate<ServerPlayer> allowed) {
        // These settings are applied after the caller's properties, so every stone stacks to 16,
        // is uncommon and always glints, whatever the caller set.
        super(properties
            .stacksTo(16)
            .rarity(Rarity.UNCOMMON)
            // This is a vanilla boolean component, not a custom item-stack renderer.
            .component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true));
        this.allowed = allowed;
    }

    @Override
    public InteractionResult use(Level level, Player user, InteractionHand hand) {
        if (level.isClientSide()) {
            // Play the vanilla interaction; the server validates and consumes the stone.
            return InteractionResult.SUCCESS;
        }
        if (!(user instanceof ServerPlayer player)) {
            return InteractionResult.PASS;
        }
        ItemStack stack = player.getItemInHand(hand);
        // A stone on cooldown fails with no message, unlike the other failures.
        if (player.getCooldowns().isOnCooldown(stack)) {
            return InteractionResult.FAIL;
        }
        // Dead, spectating or sleeping players, players SurvivalCombat.active reports, and players
        // the predicate rejects all get the same unavailable message.
        if (!player.isAlive() || SurvivalCombat.active(player) || player.isSpectator() || player.isSleeping()
            || !allowed.test(player)) {
            return fail(player, "unavailable");
        }
        ServerPlayer.RespawnConfig respawn = player.getRespawnConfig();
        if (respawn == null) {
            return fail(player, "no_home");
        }
        LevelData.RespawnData data = respawn.respawnData();
        ServerLevel destination = level.getServer().getLevel(data.dimension());
        BlockPos spawn = data.pos();
        // The stored point must be in an existing dimension, within build height and inside that
        // dimension's border before any block there is read.
        if (destination == null || !destination.isInWorldBounds(spawn)
            || !destination.getWorldBorder().isWithinBounds(spawn)) {
            return fail(player, "invalid_home");
        }
        destination.getChunkAt(spawn);
        BlockState spawnState = destination.getBlockState(spawn);
        Optional<Vec3> exit = Optional.empty();
        // The bed or anchor must still be there and usable: a bed only where its rule lets it set
        // spawn in that dimension, an anchor only while charged and allowed to set spawn. Each
        // then picks a free stand-up spot, and an empty result means there is none.
        if (spawnState.getBlock() instanceof AbstractBedBlock bed && bed.getBedRule(destination, spawn).canSetSpawn(destination)) {
            exit = AbstractBedBlock.findStandUpPosition(
                EntityTypes.PLAYER, destination, spawn, spawnState.getValue(AbstractBedBlock.FACING), data.yaw());
        } else if (spawnState.getBlock() instanceof RespawnAnchorBlock
            && spawnState.getValue(RespawnAnchorBlock.CHARGE) > 0
            && RespawnAnchorBlock.canSetSpawn(destination, spawn)) {
            exit = RespawnAnchorBlock.findStandUpPosition(EntityTypes.PLAYER, destination, spawn);
        }
        // The stand-up spot is checked against the border again because it can differ from the
        // stored point.
        if (exit.isEmpty() || !destination.getWorldBorder().isWithinBounds(BlockPos.containing(exit.get()))) {
            return fail(player, "invalid_home");
        }
        Vec3 target = exit.get();
        // Keeps the stored yaw and levels the pitch; a refused teleport fails before anything is
        // consumed.
        if (!player.teleportTo(destination, target.x, target.y, target.z, Set.of(), data.yaw(), 0.0F, true)) {
            return fail(player, "invalid_home");
        }
        // Arrival drops elytra flight, momentum and accumulated fall distance.
        player.stopFallFlying();
        player.setDeltaMovement(Vec3.ZERO);
        player.resetFallDistance();
        player.getCooldowns().addCooldown(stack, 20);
        stack.consume(1, player);
        player.sendSystemMessage(Component.translatable("hearth.braritec_rpg.returned"), true);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * The true flag shows the translated reason as an overlay message, and FAIL leaves the stack
     * as it was.
     */
    private static InteractionResult fail(ServerPlayer player, String reason) {
        player.sendSystemMessage(Component.translatable("hearth.braritec_rpg." + reason), true);
        return InteractionResult.FAIL;
    }

    @Override
    public void appendHoverText(
            ItemStack stack, TooltipContext context, TooltipDisplay display,
            Consumer<Component> output, TooltipFlag flag) {
        super.appendHoverText(stack, context, display, output, flag);
        output.accept(Component.translatable("hearth.braritec_rpg.hint").withStyle(ChatFormatting.GRAY));
        output.accept(Component.translatable("hearth.braritec_rpg.cost").withStyle(ChatFormatting.DARK_GRAY));
    }
}
