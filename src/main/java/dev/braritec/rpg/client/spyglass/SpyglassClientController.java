/*
 * Keeps the client's view of what the spyglass points at in step with the server. Each client tick
 * advances a local counter and drops the cached view when the level changes or the player no
 * longer aims at the cached mob or block. While a spyglass is in use it sends a numbered
 * inspection request at most every four ticks. Responses go into the shared cache on the client
 * thread, stamped with the current tick, and both query methods read that cache with the same
 * scoping test. All state is static and cleared on disconnect.
 */
package dev.braritec.rpg.client.spyglass;

import dev.braritec.rpg.spyglass.SpyglassInspectRequestPayload;
import dev.braritec.rpg.spyglass.SpyglassInspectResponsePayload;
import dev.braritec.rpg.spyglass.SpyglassInspectionCache;
import dev.braritec.rpg.spyglass.SpyglassStructureSnapshot;
import dev.braritec.rpg.spyglass.SpyglassTargetResolver;
import dev.braritec.rpg.spyglass.SpyglassTargetSnapshot;

import java.util.Optional;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;

/** Requests spyglass inspections from the server while scoping and keeps the latest answer. */
public final class SpyglassClientController {
    private static final SpyglassInspectionCache CACHE = new SpyglassInspectionCache();
    private static long clientTick;
    /**
     * Long.MIN_VALUE means nothing has been sent since the last reset, so the next scoping tick
     * sends at once.
     */
    private static long lastSentTick = Long.MIN_VALUE;
    private static int nextSequence;
    private static boolean wasScoping;
    private static net.minecraft.client.multiplayer.ClientLevel lastLevel;
    /**
     * Prevents a second call from registering the receiver, tick listener and disconnect hook
     * again.
     */
    private static boolean initialized;

    private SpyglassClientController() {
    }

    /** Registers the single response receiver, the tick loop and the disconnect reset. */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        // The payload is handed to the client thread before it touches the cache, so cache writes
        // and clientTick reads happen on the same thread as tick().
        ClientPlayNetworking.registerGlobalReceiver(SpyglassInspectResponsePayload.TYPE, (payload, context) ->
                context.client().execute(() -> CACHE.accept(payload.sequence(), payload.target(),
                        payload.structure(), clientTick)));
        ClientTickEvents.END_CLIENT_TICK.register(SpyglassClientController::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    public static Optional<SpyglassTargetSnapshot> currentTarget() {
        Minecraft minecraft = Minecraft.getInstance();
        boolean scoping = isActivelyScoping(minecraft);
        return CACHE.current(scoping, clientTick);
    }

    public static Optional<SpyglassStructureSnapshot> currentStructure() {
        Minecraft minecraft = Minecraft.getInstance();
        boolean scoping = isActivelyScoping(minecraft);
        return CACHE.currentStructure(scoping, clientTick);
    }

    /**
     * Re-runs an entity pick along the view vector at the current spyglass reach, ignoring
     * spectators and unpickable entities, and checks that the hit still resolves to the cached mob
     * id. A missing player or level, or a hit that is not an entity, counts as no longer aiming.
     */
    private static boolean stillAimingAt(Minecraft minecraft, int entityId) {
        if (minecraft.player == null || minecraft.level == null) {
            return false;
        }
        net.minecraft.world.phys.HitResult hit = net.minecraft.world.entity.projectile.ProjectileUtil
                .getHitResultOnViewVector(minecraft.player,
                net.minecraft.world.entity.EntitySelector.NO_SPECTATORS
                        .and(net.minecraft.world.entity.Entity::isPickable), activeReach(minecraft));
        if (!(hit instanceof net.minecraft.world.phys.EntityHitResult entityHit)) {
            return false;
        }
        net.minecraft.world.entity.Mob resolved = SpyglassTargetResolver.inspectableMob(entityHit.getEntity());
        return resolved != null && resolved.getId() == entityId;
    }

    /**
     * Block version of the aim check: a plain block pick at the same reach must land on exactly
     * the cached looked-at coordinates.
     */
    private static boolean stillAimingAt(Minecraft minecraft, SpyglassStructureSnapshot snapshot) {
        if (minecraft.player == null || minecraft.level == null) {
            return false;
        }
        net.minecraft.world.phys.HitResult hit = minecraft.player.pick(activeReach(minecraft), 0.0F, false);
        if (!(hit instanceof net.minecraft.world.phys.BlockHitResult blockHit)) {
            return false;
        }
        net.minecraft.core.BlockPos looked = blockHit.getBlockPos();
        return looked.getX() == snapshot.lookedAtX() && looked.getY() == snapshot.lookedAtY()
                && looked.getZ() == snapshot.lookedAtZ();
    }

    private static void tick(Minecraft minecraft) {
        clientTick++;
        // The reference comparison catches a dimension change or a rejoin, so a view from the old
        // level is never returned.
        if (minecraft.level != lastLevel) {
            CACHE.clearView();
            lastLevel = minecraft.level;
        }
        boolean scoping = isActivelyScoping(minecraft);
        java.util.Optional<SpyglassTargetSnapshot> current = CACHE.current(scoping, clientTick);
        if (current.isPresent() && !stillAimingAt(minecraft, current.get().entityId())) {
            CACHE.clearView();
        }
        java.util.Optional<SpyglassStructureSnapshot> structure = CACHE.currentStructure(scoping, clientTick);
        if (structure.isPresent() && !stillAimingAt(minecraft, structure.get())) {
            CACHE.clearView();
        }
        // When not scoping or not connected, wasScoping is cleared so the next scoping tick counts
        // as a fresh start and sends immediately.
        if (!scoping || minecraft.getConnection() == null) {
            wasScoping = false;
            return;
        }
        // A request is due on the first tick of a scope, after a reset, or once 4 ticks have
        // passed. For example, if the last request went at tick 10, the next one goes at tick 14.
        boolean due = !wasScoping || lastSentTick == Long.MIN_VALUE || clientTick - lastSentTick >= 4;
        if (due && ClientPlayNetworking.canSend(SpyglassInspectRequestPayload.TYPE)) {
            // Before the counter would overflow, the cache is reset together with it so numbering
            // restarts at 0 instead of wrapping to a negative value.
            if (nextSequence == Integer.MAX_VALUE) {
                CACHE.reset();
                nextSequence = 0;
            }
            ClientPlayNetworking.send(new SpyglassInspectRequestPayload(nextSequence++));
            lastSentTick = clientTick;
        }
        wasScoping = true;
    }

    private static boolean isActivelyScoping(Minecraft minecraft) {
        return minecraft.player != null && minecraft.player.isAlive()
                && minecraft.player.isUsingItem() && minecraft.player.getUseItem().getItem()
                        instanceof net.minecraft.world.item.SpyglassItem;
    }

    /**
     * Reach is 128 blocks while using the silvered spyglass and 96 otherwise. Both aim checks use
     * this value.
     */
    private static double activeReach(Minecraft minecraft) {
        return minecraft.player != null && minecraft.player.getUseItem()
                .is(dev.braritec.rpg.mineral.FantasyMineralContent.SILVERED_SPYGLASS) ? 128.0 : 96.0;
    }

    private static void reset() {
        CACHE.reset();
        clientTick = 0;
        lastSentTick = Long.MIN_VALUE;
        nextSequence = 0;
        wasScoping = false;
        lastLevel = null;
    }
}
