/*
 * Fits ship deck surfaces for Bedrock clients through Geyser's custom-entity API, reached only by
 * reflection so that missing API classes become a caught failure and not a crash. initialize
 * resolves the classes and methods it needs, builds one custom entity definition, and subscribes
 * to two events. The define-entities event registers the definition. The spawn-entity event swaps
 * the definition in and sets width and height on entities that ShipSurface has a view for. update
 * is installed as ShipSurface's bridge and pushes changed sizes to entities that have already
 * spawned for each connection, remembering what it sent in SENT. Any error goes to failure, which
 * latches failed and marks ShipSurface unavailable.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.naval.ShipSurface;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

import org.geysermc.event.Event;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.event.EventRegistrar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GeyserShipSurfaceBridge {
    /**
     * Set only after a full install. initialize returns early for the same API instance, so
     * repeated calls do not subscribe twice.
     */
    private static GeyserApi installed;
    /**
     * The definition and data keys are shared by the listeners, update and apply. They are set
     * once per initialize.
     */
    private static Object definition;
    private static Object width;
    private static Object height;
    /**
     * defined becomes true once the define event registers the definition. failed latches in
     * failure and is reset only by initialize.
     */
    private static boolean defined;
    private static boolean failed;
    /**
     * These are reflective handles into Geyser's entity API, cached so update does no lookups.
     */
    private static Method override;
    private static Method entities;
    private static Method byUuid;
    /**
     * Maps a Bedrock player's Java UUID to a surface entity UUID and the last view applied to it,
     * so sizes that have not changed are not resent.
     */
    private static final Map<UUID, Map<UUID, ShipSurface.View>> SENT = new HashMap<>();
    /**
     * Position in the connection list where the next update starts, so every player is reached.
     */
    private static int cursor;
    private static final Logger LOG = LoggerFactory.getLogger("ForestDeckBridge");

    private static void subscribe(GeyserApi api, Class<?> event, Consumer<Event> action) {
        api.eventBus().subscribe(EventRegistrar.of(GeyserShipSurfaceBridge.class), event, action);
    }

    static void initialize() {
        GeyserApi api = GeyserApi.api();
        if (api == null || api == installed) {
            return;
        }
        // Surfaces stay unavailable until the define event has registered the definition.
        ShipSurface.available(false);
        try {
            // Classes are loaded through Geyser's own loader without initializing them.
            ClassLoader loader = GeyserApi.class.getClassLoader();
            Class<?> definitionClass = Class.forName("org.geysermc.geyser.api.entity.definition.GeyserEntityDefinition", false, loader);
            Class<?> customClass = Class.forName("org.geysermc.geyser.api.entity.custom.CustomEntityDefinition", false, loader);
            Class<?> defineClass = Class.forName("org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntitiesEvent", false, loader);
            Class<?> spawnClass = Class.forName("org.geysermc.geyser.api.event.java.ServerSpawnEntityEvent", false, loader);
            Class<?> entityClass = Class.forName("org.geysermc.geyser.api.entity.type.GeyserEntity", false, loader);
            Class<?> keyClass = Class.forName("org.geysermc.geyser.api.entity.data.GeyserEntityDataType", false, loader);
            Class<?> keysClass = Class.forName("org.geysermc.geyser.api.entity.data.GeyserEntityDataTypes", false, loader);
            width = keysClass.getField("WIDTH").get(null);
            height = keysClass.getField("HEIGHT").get(null);
            override = entityClass.getMethod("override", keyClass, Object.class);
            Method spawnDefinition = spawnClass.getMethod("definition", definitionClass);
            Method spawnInit = spawnClass.getMethod("preSpawnConsumer", Consumer.class);
            Method spawnUuid = spawnClass.getMethod("uuid");
            Class<?> connectionClass = Class.forName("org.geysermc.geyser.api.connection.GeyserConnection", false, loader);
            entities = connectionClass.getMethod("entities");
            byUuid = entities.getReturnType().getMethod("byUuid", UUID.class);
            definition = customClass.getMethod("of", String.class).invoke(null, "sample_rpg:deck_surface");
            // Flags are reset before subscribing, so a reinstall on a new API instance starts
            // clean after an earlier failure.
            failed = false;
            defined = false;
            subscribe(api, defineClass, event -> {
                try {
                    defineClass.getMethod("register", customClass).invoke(event, definition);
                    defined = true;
                    // Availability is only restored when no failure has latched in the meantime.
                    ShipSurface.available(!failed);
                } catch (ReflectiveOperationException | RuntimeException invalid) {
                    failure(invalid);
                }
            });
            subscribe(api, spawnClass, event -> {
                try {
                    ShipSurface.View view = ShipSurface.view((UUID) spawnUuid.invoke(event));
                    // Entities with no surface view spawn unchanged, and so does everything while
                    // the definition is unregistered or the adapter has failed.
                    if (view == null || failed || !defined) {
                        return;
                    }
                    spawnDefinition.invoke(event, definition);
                    // Sizes are applied in the pre-spawn consumer, before the entity is spawned.
                    spawnInit.invoke(event, (Consumer<Object>) entity -> {
                        try {
                            apply(entity, view);
                        } catch (ReflectiveOperationException | RuntimeException invalid) {
                            failure(invalid);
                        }
                    });
                } catch (ReflectiveOperationException | RuntimeException invalid) {
                    failure(invalid);
                }
            });
            ShipSurface.bridge(GeyserShipSurfaceBridge::update);
            installed = api;
            LOG.info("Bedrock deck solid-actor listeners installed; native runtime and device checks remain separate.");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unsupported) {
            failure(unsupported);
        }
    }

    /**
     * Writes WIDTH and HEIGHT overrides and then reports the view to ShipSurface as observed.
     */
    private static void apply(Object entity, ShipSurface.View view) throws ReflectiveOperationException {
        override.invoke(entity, width, view.width());
        override.invoke(entity, height, view.height());
        ShipSurface.observed(view);
    }

    private static void update(List<ShipSurface.View> views) {
        GeyserApi api = installed;
        if (api == null || !ShipSurface.available()) {
            return;
        }
        try {
            HashSet<UUID> online = new HashSet<>();
            int count = 0;
            List<GeyserConnection> connections = new ArrayList<>(api.onlineConnections());
            if (!connections.isEmpty()) {
                cursor %= connections.size();
                Collections.rotate(connections, -cursor);
                cursor += 128;
            }
            for (GeyserConnection bedrock : connections) {
                // At most 128 connections are handled per call, starting where the last call
                // stopped. Players past the cap are left out of online, so their SENT entries are
                // dropped below and their sizes are applied in full on a later pass.
                if (++count > 128) {
                    break;
                }
                UUID player = bedrock.javaUuid();
                online.add(player);
                Map<UUID, ShipSurface.View> sent = SENT.computeIfAbsent(player, ignored -> new HashMap<>());
                Object targetTable = entities.invoke(bedrock);
                HashSet<UUID> active = new HashSet<>();
                for (ShipSurface.View view : views) {
                    if (!view.viewer().equals(player)) {
                        continue;
                    }
                    Object target = byUuid.invoke(targetTable, view.uuid());
                    // An entity this client does not track yet is not marked active, so any cached
                    // entry for it is pruned and the size is applied again once it appears.
                    if (target == null) {
                        continue;
                    }
                    active.add(view.uuid());
                    ShipSurface.View previous = sent.get(view.uuid());
                    // Sizes are reapplied only on change: a previous 3 by 1 followed by 3 by 1 is
                    // skipped, while 4 by 1 is applied.
                    if (previous == null || previous.width() != view.width() || previous.height() != view.height()) {
                        apply(target, view);
                    }
                    sent.put(view.uuid(), view);
                }
                // Drops cache entries for surfaces no longer shown to this player.
                sent.keySet().retainAll(active);
            }
            // Drops cache entries for players who are no longer in the counted connections.
            SENT.keySet().retainAll(online);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException invalid) {
            failure(invalid);
        }
    }

    /**
     * Logs only the first failure after a reset, and only the exception's class name. Every call
     * still forces availability off.
     */
    private static void failure(Throwable invalid) {
        if (!failed) {
            LOG.error("Bedrock deck collider adapter paused; native hull and cargo retained ({})", invalid.getClass().getSimpleName());
        }
        failed = true;
        ShipSurface.available(false);
    }

    /**
     * Returns a snapshot of install state and counts. The last three entries are fixed values.
     */
    static Map<String, Object> evidence() {
        return Map.of("listeners", installed != null,
            "definition", defined,
            "available", ShipSurface.available(),
            "nativeSurfaceActors", ShipSurface.views().size(),
            "collisionTransport", "native-shulker-COLLIDABLE",
            "hitTestOnly", false,
            "deviceAccepted", false);
    }

    static void clear(MinecraftServer server) {
        // With the cache empty, the next update reapplies every size.
        SENT.clear();
    }

    private GeyserShipSurfaceBridge() { }
}
