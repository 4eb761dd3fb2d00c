/*
 * Turns a dying player's inventory into a persistent remains block recorded in DeathRemainsState,
 * lets players loot it by using the block, and keeps a history of death spots for the Recovery
 * Compass. During one death, beginDeath, captureOrDrop and finishDeath must run in that order on
 * the same thread. The first two store positions in thread-local slots, and finishDeath reads and
 * clears them to record a waypoint, preferring the remains position over the raw death position.
 * Looting, a once-per-second cleanup pass and explosion release all take entries out of the same
 * saved state. They then either remove the block or drop the stored items at its position.
 */
package dev.braritec.rpg.death;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.feedback.ContextualFeedbackService;
import dev.braritec.rpg.help.HelpMilestone;
import dev.braritec.rpg.help.ProgressiveHelpService;
import dev.braritec.rpg.progression.PlayerProgressionAttachments;
import dev.braritec.rpg.pvp.NewPlayerPvpProtectionAttachments;
import dev.braritec.rpg.pvp.SurvivalCombat;
import dev.braritec.rpg.runtime.RpgServerTickCoordinator;
import dev.braritec.rpg.team.RpgTeamState;
import dev.braritec.rpg.territory.BeaconClaim;
import dev.braritec.rpg.territory.BeaconClaimService;
import dev.braritec.rpg.territory.TerritoryCompatibility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.TraceableEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.gamerules.GameRules;

/**
 * Coordinates temporary death remains without weakening vanilla's keepInventory decision.
 */
public final class DeathRemainsService {
    /**
     * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms, added to the creation time to get each
     * remains' expiry.
     */
    public static final long DEFAULT_LIFETIME_MILLIS = 6L * 60L * 60L * 1000L;

    /**
     * Cleanup runs every 20 server ticks, which is once per second at the normal 20 ticks per
     * second.
     */
    private static final int CLEANUP_INTERVAL_TICKS = 20;
    /**
     * Set by captureOrDrop only after a remains block and state entry were created; thread-local
     * so the position passes from captureOrDrop to finishDeath within a single death.
     */
    private static final ThreadLocal<GlobalPos> PENDING_COMPASS = new ThreadLocal<>();
    /**
     * Where the player stood when beginDeath ran; finishDeath falls back to it when no remains
     * were created.
     */
    private static final ThreadLocal<GlobalPos> PENDING_DEATH = new ThreadLocal<>();

    /**
     * Prevents the event handlers and tick task from being registered twice.
     */
    private static boolean initialized;

    private DeathRemainsService() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Using a remains block loots it on the server; the client answers SUCCESS so the use is
        // consumed locally, and a non-server player on the server side is refused.
        UseBlockCallback.EVENT.register((player, level, hand, hit) -> {
            if (!level.getBlockState(hit.getBlockPos()).is(DeathRemainsBlocks.REMAINS)) {
                return InteractionResult.PASS;
            }
            if (level.isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            return player instanceof ServerPlayer serverPlayer
                    ? loot(serverPlayer, hit.getBlockPos())
                    : InteractionResult.FAIL;
        });
        // Returning false vetoes the break, so no player can mine a remains block; this class
        // clears them through looting, expiry or release instead.
        PlayerBlockBreakEvents.BEFORE.register((level, player, pos, state, blockEntity) ->
                !state.is(DeathRemainsBlocks.REMAINS));
        // Using a Recovery Compass moves the selected death waypoint; sneaking steps backwards
        // (-1) instead of forwards (+1).
        UseItemCallback.EVENT.register((player, level, hand) -> {
            if (!player.getItemInHand(hand).is(Items.RECOVERY_COMPASS)) {
                return InteractionResult.PASS;
            }
            if (level.isClientSide()) {
                return InteractionResult.SUCCESS;
            }
            return player instanceof ServerPlayer serverPlayer
                    ? cycleDeathWaypoint(serverPlayer, player.isShiftKeyDown() ? -1 : 1)
                    : InteractionResult.PASS;
        });
        RpgServerTickCoordinator.register("death_remains", CLEANUP_INTERVAL_TICKS,
                DeathRemainsService::cleanupLoaded);
        BraritecRpgMod.LOGGER.info("Restos de muerte físicos y persistentes registrados.");
    }

    public static void beginDeath(ServerPlayer player) {
        // Clears any remains position left on this thread by an earlier death before recording
        // where this death happened.
        PENDING_COMPASS.remove();
        PENDING_DEATH.set(GlobalPos.of(player.level().dimension(), player.blockPosition()));
    }

    /**
     * Consumes both thread-local positions so neither leaks into the next death, then records the
     * chosen one in the waypoint history and as vanilla's last death location, which the Recovery
     * Compass points at.
     */
    public static void finishDeath(ServerPlayer player) {
        GlobalPos remains = PENDING_COMPASS.get();
        GlobalPos death = PENDING_DEATH.get();
        PENDING_COMPASS.remove();
        PENDING_DEATH.remove();
        // Example: if the remains were placed two blocks above where the player fell, the waypoint
        // stores the remains position.
        GlobalPos selected = remains != null ? remains : death;
        // Both slots are null when beginDeath did not run on this thread for this death.
        if (selected == null) {
            return;
        }
        // The rank is passed to the history so it can limit how many waypoint slots are in use.
        int rank = PlayerProgressionAttachments.getOrCreate(player).rpgRank();
        DeathWaypoint waypoint = new DeathWaypoint(
                selected.dimension().identifier().toString(), selected.pos(), System.currentTimeMillis());
        DeathWaypointAttachments.update(player, history -> history.record(waypoint, rank));
        player.setLastDeathLocation(Optional.of(selected));
    }

    /**
     * Moves the history selection by direction, points the compass at the newly selected waypoint,
     * and prints the list.
     */
    private static InteractionResult cycleDeathWaypoint(ServerPlayer player, int direction) {
        int rank = PlayerProgressionAttachments.getOrCreate(player).rpgRank();
        DeathWaypointHistory updated = DeathWaypointAttachments.update(
                player, history -> history.cycle(direction, rank));
        Optional<DeathWaypoint> selected = updated.selected(rank);
        // With no usable waypoint the player gets an action-bar notice, and the use is still
        // consumed.
        if (selected.isEmpty()) {
            player.sendSystemMessage(Component.translatable("death_waypoints.braritec_rpg.empty"), true);
            return InteractionResult.SUCCESS_SERVER;
        }
        GlobalPos global = globalPos(selected.get());
        if (global != null) {
            player.setLastDeathLocation(Optional.of(global));
        }
        showDeathWaypointList(player, updated, rank);
        // A 5-tick cooldown goes on whichever hand holds the compass, main hand checked first, to
        // limit how fast the selection can be cycled.
        player.getCooldowns().addCooldown(
                player.getMainHandItem().is(Items.RECOVERY_COMPASS)
                        ? player.getMainHandItem()
                        : player.getOffhandItem(),
                5);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Shows only min(entries, unlocked slots) rows; e.g. 5 stored entries with 3 unlocked slots
     * gives a header of 3 and 3 and rows 1 to 3, with the selected row marked.
     */
    private static void showDeathWaypointList(
            ServerPlayer player, DeathWaypointHistory history, int rank) {
        int capacity = DeathWaypointHistory.unlockedSlots(rank);
        int visible = Math.min(history.entries().size(), capacity);
        player.sendSystemMessage(Component.translatable(
                "death_waypoints.braritec_rpg.header", visible, capacity));
        for (int index = 0; index < visible; index++) {
            DeathWaypoint waypoint = history.entries().get(index);
            // Rows are numbered from 1 for display while selectedIndex is zero-based.
            player.sendSystemMessage(Component.translatable(
                    index == history.selectedIndex()
                            ? "death_waypoints.braritec_rpg.entry.selected"
                            : "death_waypoints.braritec_rpg.entry",
                    index + 1,
                    waypoint.position().getX(),
                    waypoint.position().getY(),
                    waypoint.position().getZ(),
                    waypoint.dimensionPath()));
        }
    }

    /**
     * Rebuilds a dimension key from the stored string, returning null when the id cannot be
     * parsed.
     */
    private static GlobalPos globalPos(DeathWaypoint waypoint) {
        Identifier id = Identifier.tryParse(waypoint.dimensionId());
        return id == null
                ? null
                : GlobalPos.of(ResourceKey.create(Registries.DIMENSION, id), waypoint.position());
    }

    /**
     * Decides whether a death keeps its items in a remains block or hands the inventory to
     * dropAll. Any failed step sends the inventory to dropAll: combat penalty, empty inventory, a
     * mode other than survival or adventure, keepInventory, no placement, a refused block, or a
     * position already held in the state. The inventory is cleared only after the state accepts
     * the entry.
     */
    public static void captureOrDrop(ServerPlayer player, Inventory inventory) {
        // Players under the combat penalty always have their inventory dropped in the world.
        if (SurvivalCombat.penalty(player)) {
            inventory.dropAll();
            return;
        }
        // Copies are taken before anything is placed, so the stored stacks do not share objects
        // with the inventory that is cleared later.
        List<ItemStack> items = snapshot(inventory);
        GameType mode = player.gameMode.getGameModeForPlayer();
        if (items.isEmpty()
                || (mode != GameType.SURVIVAL && mode != GameType.ADVENTURE)
                || player.level().getGameRules().get(GameRules.KEEP_INVENTORY)) {
            inventory.dropAll();
            return;
        }
        ServerLevel level = player.level();
        BlockPos position = findPlacement(level, player.blockPosition());
        // UPDATE_ALL updates neighbours and clients; reading the block back confirms it actually
        // landed, since setBlock can be refused.
        if (position == null || !level.setBlock(position, DeathRemainsBlocks.REMAINS.defaultBlockState(), Block.UPDATE_ALL)
                || !level.getBlockState(position).is(DeathRemainsBlocks.REMAINS)) {
            inventory.dropAll();
            return;
        }
        // Expiry is creation time plus six hours, clamped by saturatingAdd so it cannot wrap to a
        // negative value.
        long now = System.currentTimeMillis();
        DeathRemains remains = new DeathRemains(
                UUID.randomUUID(),
                player.getUUID(),
                player.getGameProfile().name(),
                dimension(level),
                position,
                now,
                saturatingAdd(now, DEFAULT_LIFETIME_MILLIS),
                pvpKiller(player),
                NewPlayerPvpProtectionAttachments.isActive(player),
                items);
        // create refuses a position already held by other remains; the block placed above is
        // removed again so no marker stays behind without an entry.
        if (!DeathRemainsState.get(level.getServer()).create(remains)) {
            level.removeBlock(position, false);
            inventory.dropAll();
            return;
        }
        // Clearing happens only after the state holds the items, so every earlier failure leaves
        // the inventory intact for dropAll.
        inventory.clearContent();
        inventory.setChanged();
        // Hands the remains position to finishDeath on this same thread.
        PENDING_COMPASS.set(GlobalPos.of(level.dimension(), position));
        player.sendSystemMessage(Component.translatable("death_remains.braritec_rpg.created",
                position.getX(), position.getY(), position.getZ(), 6));
        ProgressiveHelpService.onMilestone(player, HelpMilestone.PLAYER_DIED_WITH_ITEMS);
    }

    /**
     * Resolves the block to its state entry and moves as much as fits into the looter's inventory,
     * writing back what is left.
     */
    private static InteractionResult loot(ServerPlayer player, BlockPos position) {
        ServerLevel level = player.level();
        DeathRemainsState state = DeathRemainsState.get(level.getServer());
        DeathRemains remains = state.at(dimension(level), position);
        // A marker with no state entry is an orphan and is simply removed.
        if (remains == null) {
            level.removeBlock(position, false);
            return InteractionResult.SUCCESS_SERVER;
        }
        long now = System.currentTimeMillis();
        // Expired remains are deleted together with their items rather than released, and the use
        // fails.
        if (remains.expired(now)) {
            expire(level, state, remains);
            player.sendSystemMessage(Component.translatable("death_remains.braritec_rpg.expired"));
            return InteractionResult.FAIL;
        }
        // Both the territory check and the owner, ally and killer policy must pass before anything
        // is moved.
        if (!territoryAllows(player, position) || !relationshipAllows(player, remains, now)) {
            ContextualFeedbackService.denied(
                    player, "death_remains", "feedback.braritec_rpg.death_remains.denied");
            return InteractionResult.FAIL;
        }
        List<ItemStack> remaining = new ArrayList<>();
        int recovered = 0;
        // Inventory.add shrinks the copy by what it accepts; e.g. a 64-stack with room for 40 adds
        // 40 to recovered and leaves a 24-stack in remaining, while the stored stack itself is
        // untouched.
        for (ItemStack stored : remains.items()) {
            ItemStack transfer = stored.copy();
            int before = transfer.getCount();
            player.getInventory().add(transfer);
            recovered += before - transfer.getCount();
            if (!transfer.isEmpty()) {
                remaining.add(transfer.copy());
            }
        }
        // An empty list deletes the entry, and the block is then removed too, so marker and state
        // stay in step.
        state.updateItems(remains, remaining);
        if (remaining.isEmpty()) {
            level.removeBlock(position, false);
        }
        player.sendSystemMessage(Component.translatable(remaining.isEmpty()
                ? "death_remains.braritec_rpg.recovered"
                : "death_remains.braritec_rpg.partial", recovered));
        // The recovery milestone fires only when something was taken and nothing is left.
        if (recovered > 0 && remaining.isEmpty()) {
            ProgressiveHelpService.onMilestone(player, HelpMilestone.DEATH_REMAINS_RECOVERED);
        }
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Gathers the inputs DeathRemainsLootPolicy decides on: looter and owner ids, alliance, the
     * recorded PvP killer (null if none), novice protection at death, the current PVP rule, and
     * the creation and current times.
     */
    private static boolean relationshipAllows(
            ServerPlayer player, DeathRemains remains, long now) {
        RpgTeamState teams = RpgTeamState.get(player.level().getServer());
        UUID killer = remains.pvpKillerId().orElse(null);
        return DeathRemainsLootPolicy.allows(player.getUUID(), remains.ownerId(),
                teams.allied(player.getUUID(), remains.ownerId()), killer,
                remains.noviceProtected(), player.level().getGameRules().get(GameRules.PVP),
                remains.createdAtMillis(), now);
    }

    /**
     * Unclaimed land, or a beacon claim that authorizes the looter, passes the first check;
     * TerritoryCompatibility must also allow ACCESS.
     */
    private static boolean territoryAllows(ServerPlayer player, BlockPos position) {
        BeaconClaim claim = BeaconClaimService.activeClaim(player.level(), position);
        return (claim == null || claim.isAuthorized(player.getUUID()))
                && TerritoryCompatibility.allows(player.level(), position, player.getUUID(),
                TerritoryCompatibility.Action.ACCESS);
    }

    /**
     * Returns copies of the non-empty stacks in slot order as an unmodifiable list; an empty
     * inventory yields an empty list, which makes captureOrDrop drop normally.
     */
    private static List<ItemStack> snapshot(Inventory inventory) {
        List<ItemStack> result = new ArrayList<>();
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            if (!stack.isEmpty()) {
                result.add(stack.copy());
            }
        }
        return List.copyOf(result);
    }

    /**
     * Searches layer by layer from the death height up to six blocks above, and within each layer
     * ring by ring out to radius 3, so the nearest valid spot at the lowest height wins. The ring
     * filter keeps cells whose larger of |x| and |z| equals radius: radius 0 tests the origin,
     * radius 1 the 8 surrounding cells, radius 3 the 24 on the square's edge. At most 7 layers ×
     * 49 cells are tested, and null means none fit.
     */
    private static BlockPos findPlacement(ServerLevel level, BlockPos origin) {
        for (int vertical = 0; vertical <= 6; vertical++) {
            for (int radius = 0; radius <= 3; radius++) {
                for (int x = -radius; x <= radius; x++) {
                    for (int z = -radius; z <= radius; z++) {
                        if (Math.max(Math.abs(x), Math.abs(z)) != radius) {
                            continue;
                        }
                        BlockPos candidate = origin.offset(x, vertical, z);
                        if (validPlacement(level, candidate)) {
                            return candidate.immutable();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * A spot must be inside build height, the world border and a loaded chunk, and must be
     * replaceable. It must not sit on another remains block, so this search never stacks them. It
     * also needs a sturdy top face below it, or fluid in the spot itself.
     */
    private static boolean validPlacement(ServerLevel level, BlockPos position) {
        return level.isInWorldBounds(position)
                && level.getWorldBorder().isWithinBounds(position)
                && level.isLoaded(position)
                && level.getBlockState(position).canBeReplaced()
                && !level.getBlockState(position.below()).is(DeathRemainsBlocks.REMAINS)
                && (level.getBlockState(position.below()).isFaceSturdy(level, position.below(), Direction.UP)
                || !level.getFluidState(position).isEmpty());
    }

    /**
     * Looks for a player behind the last damage source, trying the causing entity first and then
     * the direct one; no damage source, or the victim killing themselves, gives empty.
     */
    private static Optional<UUID> pvpKiller(ServerPlayer player) {
        if (player.getLastDamageSource() == null) {
            return Optional.empty();
        }
        ServerPlayer killer = responsiblePlayer(player.getLastDamageSource().getEntity());
        if (killer == null) {
            killer = responsiblePlayer(player.getLastDamageSource().getDirectEntity());
        }
        return killer == null || killer == player
                ? Optional.empty()
                : Optional.of(killer.getUUID());
    }

    /**
     * Follows the ownership chain from an entity until it reaches a player: the root owner for
     * ownable entities, otherwise the owner of a traceable entity. The identity set and the depth
     * limit of 8 stop cycles and long chains, returning null when no player is found.
     */
    private static ServerPlayer responsiblePlayer(Entity origin) {
        Set<Entity> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        Entity current = origin;
        for (int depth = 0; current != null && depth < 8 && visited.add(current); depth++) {
            if (current instanceof ServerPlayer player) {
                return player;
            }
            Entity next = current instanceof OwnableEntity ownable ? ownable.getRootOwner() : null;
            // The traceable owner is tried only when the ownable step gives nothing or points back
            // at the same entity.
            if ((next == null || next == current) && current instanceof TraceableEntity traceable) {
                next = traceable.getOwner();
            }
            if (next == current) {
                break;
            }
            current = next;
        }
        return null;
    }

    /**
     * Iterates over a copy of the entries, so removing entries inside the loop is allowed. Remains
     * in unloaded chunks or unknown dimensions are skipped until loaded. Expired ones are deleted,
     * and live ones whose marker block is gone have their items dropped in the world.
     */
    private static void cleanupLoaded(MinecraftServer server) {
        long now = System.currentTimeMillis();
        DeathRemainsState state = DeathRemainsState.get(server);
        for (DeathRemains remains : state.entries()) {
            ServerLevel level = level(server, remains.dimensionId());
            if (level == null || !level.isLoaded(remains.position())) {
                continue;
            }
            if (remains.expired(now)) {
                expire(level, state, remains);
            } else if (!level.getBlockState(remains.position()).is(DeathRemainsBlocks.REMAINS)) {
                releaseToWorld(level, state, remains, "missing_marker");
            }
        }
    }

    /**
     * Returns true only when remains were stored at this position and their items were dropped.
     */
    public static boolean releaseForExplosion(ServerLevel level, BlockPos position) {
        DeathRemainsState state = DeathRemainsState.get(level.getServer());
        DeathRemains remains = state.at(dimension(level), position);
        return remains != null && releaseToWorld(level, state, remains, "explosion");
    }

    /**
     * Removes the entry by its position key, so a second call for the same position finds nothing,
     * returns false and drops nothing. Each non-empty stack is copied and dropped at the block
     * centre, and the stack and item totals are logged with the reason.
     */
    private static boolean releaseToWorld(ServerLevel level, DeathRemainsState state,
                                          DeathRemains expected, String reason) {
        DeathRemains removed = state.remove(expected.dimensionId(), expected.position());
        if (removed == null) {
            return false;
        }
        int stacks = 0;
        int items = 0;
        for (ItemStack stored : removed.items()) {
            if (stored.isEmpty()) {
                continue;
            }
            ItemStack released = stored.copy();
            stacks++;
            items += released.getCount();
            Containers.dropItemStack(level,
                    removed.position().getX() + 0.5D,
                    removed.position().getY() + 0.5D,
                    removed.position().getZ() + 0.5D,
                    released);
        }
        BraritecRpgMod.LOGGER.warn(
                "Tumba liberada de forma segura: motivo={}, propietario={}, posicion={}, stacks={}, objetos={}",
                reason, removed.ownerName(), removed.position(), stacks, items);
        return true;
    }

    /**
     * Unlike releaseToWorld, expiry discards the items; the block is removed only if it is still
     * there.
     */
    private static void expire(ServerLevel level, DeathRemainsState state, DeathRemains remains) {
        state.remove(remains.dimensionId(), remains.position());
        if (level.getBlockState(remains.position()).is(DeathRemainsBlocks.REMAINS)) {
            level.removeBlock(remains.position(), false);
        }
    }

    /**
     * Null for an unparseable id or a dimension this server does not have.
     */
    private static ServerLevel level(MinecraftServer server, String dimension) {
        Identifier id = Identifier.tryParse(dimension);
        return id == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, id));
    }

    private static String dimension(ServerLevel level) {
        return level.dimension().identifier().toString();
    }

    /**
     * Example: saturatingAdd(Long.MAX_VALUE - 10, 21,600,000) returns Long.MAX_VALUE instead of
     * overflowing; the check relies on second being non-negative.
     */
    private static long saturatingAdd(long first, long second) {
        return first > Long.MAX_VALUE - second ? Long.MAX_VALUE : first + second;
    }
}
