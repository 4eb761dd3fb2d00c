/*
 * Couples minecarts into trains of at most eight with iron chains, keeps those links consistent
 * every tick and applies copper-rail stop and boost controls. Link storage, permissions, fuel and
 * the rail block all come through the Access callbacks. The controller itself keeps only a
 * per-level index of loaded cart UUIDs and a per-server map of pending first selections. Entity
 * load and unload events feed the index, and loadedMap turns it into live carts. tickLevel finds
 * trains with component, resolves coupling forces and copper rails, then hands off to
 * FreightRuntime, with speed limits passed through RailwayMotion.command.
 */
package dev.braritec.rpg.railway;

import dev.braritec.rpg.industry.electric.ElectricRailMotion;
import dev.braritec.rpg.industry.rail.FreightRuntime;
import dev.braritec.rpg.industry.rail.StationService;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.minecart.AbstractMinecart;
import net.minecraft.world.entity.vehicle.minecart.MinecartFurnace;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PoweredRailBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public final class RailwayController {
    /**
     * Supplies per-cart link storage, permission checks, the copper rail block and furnace fuel
     * state. editable defaults to true, so an implementation that never overrides it never blocks
     * edits or freezes a train on that ground.
     */
    public interface Access {
        TrainLinkData links(AbstractMinecart cart);

        void setLinks(AbstractMinecart cart, TrainLinkData links);

        boolean allowsControl(ServerPlayer player, BlockPos position);

        Block copperRail();

        boolean hasFuel(MinecartFurnace furnace);

        void configured(ServerPlayer player);

        default boolean editable(AbstractMinecart cart) {
            return true;
        }
    }

    /**
     * Outcome of link. Each non-LINKED value selects a link_failed translation key by its
     * lowercase name, so TOO_LONG gives link_failed.too_long.
     */
    public enum LinkStatus { LINKED, INVALID_SELECTION, NO_FREE_COUPLING, WOULD_FORM_CYCLE, TOO_LONG, INCOMPLETE_TRAIN }

    private final Access access;
    /**
     * Pending first cart per player, kept separately for each server instance. Entries are cleared
     * when the player leaves, when the server stops and by the player's next chain use.
     */
    private final Map<MinecraftServer, Map<UUID, UUID>> selectionsByServer = new IdentityHashMap<>();
    /**
     * UUIDs of minecarts seen loading in each level; may hold stale ids, which loadedMap prunes.
     */
    private final Map<ServerLevel, Set<UUID>> loadedCarts = new IdentityHashMap<>();

    public RailwayController(Access access) {
        this.access = Objects.requireNonNull(access);
    }

    public void entityLoaded(Entity entity, ServerLevel level) {
        if (entity instanceof AbstractMinecart)
            loadedCarts.computeIfAbsent(level, ignored -> new HashSet<>()).add(entity.getUUID());
    }

    public void entityUnloaded(Entity entity, ServerLevel level) {
        Set<UUID> carts = loadedCarts.get(level);
        if (carts == null) return;
        carts.remove(entity.getUUID());
        // Drops the level entry once empty so no empty set is kept for it.
        if (carts.isEmpty()) loadedCarts.remove(level);
    }

    public void playerLeft(ServerPlayer player) {
        Map<UUID, UUID> selections = selectionsByServer.get(player.level().getServer());
        if (selections != null) selections.remove(player.getUUID());
    }

    /**
     * Stops freight first, then forgets this server's selections and the cart index of every level
     * it owns.
     */
    public void serverStopped(MinecraftServer server) {
        FreightRuntime.stop(server);
        selectionsByServer.remove(server);
        loadedCarts.keySet().removeIf(level -> level.getServer() == server);
    }

    /**
     * Sneaking with an empty hand on a copper rail cycles its MODE and reports the new mode. Any
     * other use passes, and a position the player may not control fails.
     */
    public InteractionResult useRail(Player player, Level level, InteractionHand hand, BlockHitResult hit) {
        if (!(level instanceof ServerLevel) || !(player instanceof ServerPlayer serverPlayer)
                || !player.isShiftKeyDown() || !player.getItemInHand(hand).isEmpty())
            return InteractionResult.PASS;
        BlockState state = level.getBlockState(hit.getBlockPos());
        if (!state.is(access.copperRail())) return InteractionResult.PASS;
        if (!access.allowsControl(serverPlayer, hit.getBlockPos())) return InteractionResult.FAIL;
        // Example: MODE 3 gives (3 + 1) % 4 = 0, so the cycle is 0, 1, 2, 3, 0.
        int mode = (state.getValue(CopperRailBlock.MODE) + 1) % 4;
        level.setBlock(hit.getBlockPos(), state.setValue(CopperRailBlock.MODE, mode), Block.UPDATE_ALL);
        serverPlayer.sendSystemMessage(Component.translatable("railway.braritec_rpg.mode." + mode), true);
        access.configured(serverPlayer);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * With an iron chain on a minecart, sneaking unlinks that cart; otherwise the first use
     * selects a cart and the second links it to the selection. Carts managed by freight are
     * refused.
     */
    public InteractionResult useChain(Player player, Level rawLevel, InteractionHand hand, Entity target,
            EntityHitResult hit) {
        if (!(player instanceof ServerPlayer serverPlayer) || !(rawLevel instanceof ServerLevel level)
                || !(target instanceof AbstractMinecart cart) || !player.getItemInHand(hand).is(Items.IRON_CHAIN))
            return InteractionResult.PASS;
        if (!access.allowsControl(serverPlayer, cart.blockPosition()) || !access.editable(cart))
            return InteractionResult.FAIL;
        if (FreightRuntime.managed(cart)) {
            serverPlayer.sendOverlayMessage(FreightRuntime.text("reserved"));
            return InteractionResult.FAIL;
        }
        Map<UUID, AbstractMinecart> loaded = loadedMap(level);
        // Checks every loaded cart of the clicked train, not only the clicked cart, so one locked
        // or protected member blocks the whole edit.
        if (component(level, cart, loaded).stream()
                .anyMatch(member -> !access.editable(member) || !access.allowsControl(serverPlayer, member.blockPosition())))
            return InteractionResult.FAIL;
        // Sneaking only unlinks a cart that has links; a sneaking use on an unlinked cart falls
        // through to selection.
        if (player.isShiftKeyDown() && !access.links(cart).neighbours().isEmpty()) {
            // Refuses while any neighbour is unloaded, because unlinkCart can only clear
            // back-links on neighbours it can resolve.
            if (hasDormantLinks(cart, loadedMap(level))) {
                serverPlayer.sendSystemMessage(
                        Component.translatable("railway.braritec_rpg.edit_failed.incomplete_train"), true);
                return InteractionResult.SUCCESS_SERVER;
            }
            int removed = unlinkCart(level, cart);
            // Returns one chain per link removed, counting links whose neighbour could not be
            // resolved.
            player.getInventory().placeItemBackInInventory(new ItemStack(Items.IRON_CHAIN, removed), Prediction.SERVER_ONLY);
            serverPlayer.sendSystemMessage(Component.translatable("railway.braritec_rpg.unlinked", removed), true);
            access.configured(serverPlayer);
            return InteractionResult.SUCCESS_SERVER;
        }
        Map<UUID, UUID> selections = selectionsByServer.computeIfAbsent(level.getServer(), ignored -> new HashMap<>());
        // The selection is consumed either way, so any failed second click returns the player to
        // first-selection state.
        UUID selected = selections.remove(player.getUUID());
        if (selected == null) {
            selections.put(player.getUUID(), cart.getUUID());
            serverPlayer.sendSystemMessage(Component.translatable("railway.braritec_rpg.first_selected"), true);
            return InteractionResult.SUCCESS_SERVER;
        }
        Entity selectedEntity = level.getEntity(selected);
        // A squared distance of 64 is an 8-block limit, the same one link uses; clicking the same
        // cart twice also just clears the selection.
        if (!(selectedEntity instanceof AbstractMinecart first) || first.level() != cart.level()
                || first.distanceToSqr(cart) > 64.0D || first == cart) {
            serverPlayer.sendSystemMessage(Component.translatable("railway.braritec_rpg.selection_invalid"), true);
            return InteractionResult.SUCCESS_SERVER;
        }
        if (FreightRuntime.managed(first)) {
            serverPlayer.sendOverlayMessage(FreightRuntime.text("reserved"));
            return InteractionResult.FAIL;
        }
        // The selected cart's train gets the same editable and permission check as the clicked
        // one.
        if (component(level, first, loaded).stream()
                .anyMatch(member -> !access.editable(member) || !access.allowsControl(serverPlayer, member.blockPosition())))
            return InteractionResult.FAIL;
        LinkStatus status = link(level, first, cart);
        if (status == LinkStatus.LINKED) {
            // Linking costs one chain unless the player has instabuild. The size is recomputed
            // after linking, so it counts the joined train.
            if (!player.getAbilities().instabuild) player.getItemInHand(hand).shrink(1);
            serverPlayer.sendSystemMessage(Component.translatable("railway.braritec_rpg.linked",
                    component(level, first, loadedMap(level)).size()), true);
            access.configured(serverPlayer);
        } else serverPlayer.sendSystemMessage(Component.translatable(
                "railway.braritec_rpg.link_failed." + status.name().toLowerCase(Locale.ROOT)), true);
        return InteractionResult.SUCCESS_SERVER;
    }

    /**
     * Checks, in order: both carts live, distinct, in this level and within 8 blocks; both
     * editable; each with a free coupling; neither train locked or linked to an unloaded cart; not
     * already one train; combined length at most 8. Only then is the link written on both carts,
     * so the data stays symmetric.
     */
    public LinkStatus link(ServerLevel level, AbstractMinecart first, AbstractMinecart second) {
        if (first == second || first.isRemoved() || second.isRemoved() || first.level() != level
                || second.level() != level || first.distanceToSqr(second) > 64.0D)
            return LinkStatus.INVALID_SELECTION;
        if (!access.editable(first) || !access.editable(second)) return LinkStatus.INCOMPLETE_TRAIN;
        TrainLinkData a = access.links(first);
        TrainLinkData b = access.links(second);
        if (a.full() || b.full()) return LinkStatus.NO_FREE_COUPLING;
        Map<UUID, AbstractMinecart> loaded = loadedMap(level);
        List<AbstractMinecart> firstTrain = component(level, first, loaded);
        List<AbstractMinecart> secondTrain = component(level, second, loaded);
        if (firstTrain.stream().anyMatch(cart -> !access.editable(cart) || hasDormantLinks(cart, loaded))
                || secondTrain.stream().anyMatch(cart -> !access.editable(cart) || hasDormantLinks(cart, loaded)))
            return LinkStatus.INCOMPLETE_TRAIN;
        // Both carts already belong to one train, so a further link would close a loop.
        if (firstTrain.contains(second)) return LinkStatus.WOULD_FORM_CYCLE;
        // Example: trains of 5 and 3 give 8 and link, while 5 and 4 give 9 and fail. component
        // stops at nine carts, so oversized trains still exceed 8 here.
        if (firstTrain.size() + secondTrain.size() > 8) return LinkStatus.TOO_LONG;
        access.setLinks(first, a.add(second.getUUID()));
        access.setLinks(second, b.add(first.getUUID()));
        return LinkStatus.LINKED;
    }

    /**
     * Clears every link of the cart and removes the back-link from each neighbour that resolves in
     * this level. Every cart touched gets a -1 command, meaning no limit. The count includes
     * neighbours that did not resolve.
     */
    private int unlinkCart(ServerLevel level, AbstractMinecart cart) {
        TrainLinkData data = access.links(cart);
        int removed = 0;
        for (UUID neighbourId : data.neighbours()) {
            Entity entity = level.getEntity(neighbourId);
            if (entity instanceof AbstractMinecart neighbour && neighbour.level() == level) {
                access.setLinks(neighbour, access.links(neighbour).remove(cart.getUUID()));
                RailwayMotion.command(neighbour, -1.0D);
            }
            removed++;
        }
        access.setLinks(cart, TrainLinkData.empty());
        RailwayMotion.command(cart, -1.0D);
        return removed;
    }

    /**
     * Clears speed commands, then finds trains and freezes any that are too long or incomplete.
     * Next it repairs one-sided links and pulls coupled pairs together or breaks overstretched
     * ones. Last it applies copper rails, pins frozen carts and runs freight.
     */
    public void tickLevel(ServerLevel level) {
        Map<UUID, AbstractMinecart> loaded = loadedMap(level);
        StationService.observe(level, loaded);
        if (loaded.isEmpty()) {
            // FreightRuntime is still ticked when no carts are loaded.
            FreightRuntime.tick(level, loaded, access::links, access::hasFuel);
            return;
        }
        // Resets every cart to -1, so only commands issued later in this tick take effect;
        // RailwayMotion.current honours a command for at most one following tick.
        loaded.values().forEach(cart -> RailwayMotion.command(cart, -1.0D));
        Set<UUID> inspected = new HashSet<>();
        Set<UUID> frozen = new HashSet<>();
        for (AbstractMinecart cart : loaded.values()) {
            // Each train is inspected once, starting from whichever member comes first in the
            // map's UUID order.
            if (!inspected.add(cart.getUUID()) || access.links(cart).neighbours().isEmpty()) continue;
            List<AbstractMinecart> train = component(level, cart, loaded);
            train.forEach(member -> inspected.add(member.getUUID()));
            // Freezes a train that reaches nine carts, which component can return, or that has a
            // locked member or a link to an unloaded cart.
            if (train.size() > 8 || train.stream()
                    .anyMatch(member -> !access.editable(member) || hasDormantLinks(member, loaded)))
                train.forEach(member -> frozen.add(member.getUUID()));
        }
        for (AbstractMinecart cart : loaded.values()) {
            if (frozen.contains(cart.getUUID())) continue;
            for (UUID neighbourId : access.links(cart).neighbours()) {
                AbstractMinecart neighbour = loaded.get(neighbourId);
                if (neighbour == null || !access.editable(cart) || !access.editable(neighbour)) continue;
                // The neighbour does not link back, so this one-sided entry is dropped from the
                // cart.
                if (!access.links(neighbour).neighbours().contains(cart.getUUID())) {
                    access.setLinks(cart, access.links(cart).remove(neighbourId));
                    continue;
                }
                // Each pair is handled only by the cart with the smaller UUID, so the impulse and
                // the chain drop happen once per link.
                if (cart.getUUID().compareTo(neighbourId) > 0) continue;
                double distance = cart.position().distanceTo(neighbour.position());
                // A link stretched beyond 12 blocks breaks on both sides and drops one chain at
                // the lower-UUID cart.
                if (distance > 12.0D) {
                    access.setLinks(cart, access.links(cart).remove(neighbourId));
                    access.setLinks(neighbour, access.links(neighbour).remove(cart.getUUID()));
                    cart.spawnAtLocation(level, new ItemStack(Items.IRON_CHAIN));
                    continue;
                }
                // The impulse comes from the offset from neighbour to cart. It is added to the
                // neighbour and subtracted from the cart, and a furnace cart takes only a fifth of
                // it.
                Vec3 impulse = RailwayRules.couplingImpulse(cart.position().subtract(neighbour.position()));
                neighbour.addDeltaMovement(impulse.scale(neighbour instanceof MinecartFurnace ? 0.2D : 1.0D));
                cart.addDeltaMovement(impulse.scale(cart instanceof MinecartFurnace ? -0.2D : -1.0D));
            }
        }
        // Frozen carts are skipped by the copper rails and pinned afterwards, so they always end
        // the tick at zero velocity with a 0 limit.
        applyCopperRailControls(level, loaded, frozen);
        frozen.forEach(id -> {
            AbstractMinecart cart = loaded.get(id);
            cart.setDeltaMovement(Vec3.ZERO);
            RailwayMotion.command(cart, 0.0D);
        });
        FreightRuntime.tick(level, loaded, access::links, access::hasFuel);
    }

    /**
     * Groups linked carts standing on copper rails by train, keyed by the smallest member UUID,
     * and records a stop or the strongest boost for each train. Stops are then applied before
     * boosts, and unlinked carts are ignored.
     */
    private void applyCopperRailControls(ServerLevel level, Map<UUID, AbstractMinecart> loaded, Set<UUID> frozen) {
        Set<UUID> stopped = new HashSet<>();
        Map<UUID, Integer> boostModes = new HashMap<>();
        Map<UUID, List<AbstractMinecart>> components = new HashMap<>();
        for (AbstractMinecart cart : loaded.values()) {
            if (frozen.contains(cart.getUUID()) || access.links(cart).neighbours().isEmpty()) continue;
            BlockPos railPos = cart.getCurrentBlockPosOrRailBelow();
            if (!level.isLoaded(railPos)) continue;
            BlockState state = level.getBlockState(railPos);
            if (!state.is(access.copperRail())) continue;
            List<AbstractMinecart> train = component(level, cart, loaded);
            // The smallest UUID is the same for every member, so several members on copper rails
            // share one entry.
            UUID root = train.stream().map(Entity::getUUID).min(UUID::compareTo).orElse(cart.getUUID());
            components.put(root, train);
            int mode = state.getValue(CopperRailBlock.MODE);
            boolean powered = ElectricRailMotion.powered(level, railPos,
                    state.getValue(PoweredRailBlock.POWERED));
            // Mode 0 holds the train on an unpowered rail; other modes boost it on a powered one.
            if (mode == 0 && !powered) stopped.add(root);
            else if (mode > 0 && powered) boostModes.merge(root, mode, Math::max);
        }
        for (UUID root : stopped) for (AbstractMinecart cart : components.get(root)) {
            cart.setDeltaMovement(Vec3.ZERO);
            RailwayMotion.command(cart, 0.0D);
        }
        for (Map.Entry<UUID, Integer> entry : boostModes.entrySet()) {
            // A stop anywhere in the train overrides any boost.
            if (stopped.contains(entry.getKey())) continue;
            List<AbstractMinecart> train = components.get(entry.getKey());
            // A boost needs a fuelled furnace cart in the train, and the first one in component
            // order sets the direction.
            MinecartFurnace locomotive = train.stream().filter(MinecartFurnace.class::isInstance)
                    .map(MinecartFurnace.class::cast).filter(access::hasFuel).findFirst().orElse(null);
            if (locomotive == null) continue;
            // Uses the furnace's push when its squared length is above 0.0001, otherwise its
            // current velocity.
            Vec3 direction = locomotive.push.lengthSqr() > 0.0001D ? locomotive.push : locomotive.getDeltaMovement();
            for (AbstractMinecart cart : train) {
                RailwayMotion.command(cart, RailwayRules.targetSpeed(entry.getValue()));
                cart.setDeltaMovement(RailwayRules.accelerate(cart.getDeltaMovement(), direction, entry.getValue()));
            }
        }
    }

    /**
     * Resolves indexed UUIDs to live, non-removed carts in this level and prunes ids that no
     * longer resolve. The TreeMap iterates in UUID order.
     */
    public Map<UUID, AbstractMinecart> loadedMap(ServerLevel level) {
        Map<UUID, AbstractMinecart> result = new TreeMap<>();
        Set<UUID> indexed = loadedCarts.get(level);
        if (indexed == null || indexed.isEmpty()) return result;
        // Iterates over a copy because stale ids are removed from the index inside the loop.
        for (UUID id : List.copyOf(indexed)) {
            Entity entity = level.getEntity(id);
            if (entity instanceof AbstractMinecart cart && !cart.isRemoved()) result.put(id, cart);
            else indexed.remove(id);
        }
        if (indexed.isEmpty()) loadedCarts.remove(level);
        return result;
    }

    /**
     * True when any linked neighbour is missing from the loaded map.
     */
    private boolean hasDormantLinks(AbstractMinecart cart, Map<UUID, AbstractMinecart> loaded) {
        return access.links(cart).neighbours().stream().anyMatch(id -> !loaded.containsKey(id));
    }

    /**
     * Breadth-first walk over links through loaded carts of this level, skipping other neighbours.
     * The loop stops once nine carts are collected, enough for callers to detect a train over 8
     * without walking further.
     */
    private List<AbstractMinecart> component(ServerLevel level, AbstractMinecart start, Map<UUID, AbstractMinecart> loaded) {
        List<AbstractMinecart> result = new ArrayList<>();
        Set<UUID> seen = new HashSet<>();
        ArrayDeque<AbstractMinecart> queue = new ArrayDeque<>();
        queue.add(start);
        while (!queue.isEmpty() && result.size() <= 8) {
            AbstractMinecart cart = queue.removeFirst();
            if (!seen.add(cart.getUUID())) continue;
            result.add(cart);
            for (UUID neighbourId : access.links(cart).neighbours()) {
                AbstractMinecart neighbour = loaded.get(neighbourId);
                if (neighbour != null && neighbour.level() == level) queue.addLast(neighbour);
            }
        }
        return result;
    }
}
