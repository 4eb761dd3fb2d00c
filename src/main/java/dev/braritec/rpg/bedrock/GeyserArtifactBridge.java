/*
 * Attaches custom Bedrock entity size and kind to artifact fields for Geyser players. It reaches
 * Geyser's entity API only through reflection, resolved at runtime. initialize resolves types and
 * methods, then listens for entity definition, property definition and entity spawn. Projections
 * are reported available only after both definitions have registered and no failure has occurred.
 * Spawned entities get width, height and kind before they spawn, and tick pushes later changes
 * every fifth tick, remembering per viewer what was sent.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.artifact.ArtifactKind;
import dev.braritec.rpg.industry.artifact.ArtifactProjection;

import java.lang.reflect.Method;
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

final class GeyserArtifactBridge {
    /**
     * Set only after every lookup and subscription has succeeded, so a failed initialize can be
     * retried.
     */
    private static GeyserApi installed;
    /**
     * Reflective handles filled by initialize and used by the listeners, apply and tick;
     * kindProperty is set only when the property event runs.
     */
    private static Object definition;
    private static Object kindProperty;
    private static Object width;
    private static Object height;
    private static Method override;
    private static Method updateProperty;
    private static Method entities;
    private static Method byUuid;
    /**
     * Set by the definition listeners and by failure; activate combines them into
     * ArtifactProjection availability.
     */
    private static boolean defined;
    private static boolean properties;
    private static boolean failed;
    /**
     * For each viewer UUID, the last view applied to each visible entity, so unchanged views are
     * not applied again.
     */
    private static final Map<UUID, Map<UUID, ArtifactProjection.View>> SENT = new HashMap<>();
    private static final Logger LOG = LoggerFactory.getLogger("ForestArtifactBridge");

    /**
     * The event type is known only as a runtime Class, so the raw cast satisfies the generic
     * subscribe signature.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void subscribe(GeyserApi api, Class<?> type, Consumer<Event> consumer) {
        api.eventBus().subscribe(EventRegistrar.of(GeyserArtifactBridge.class),
                (Class) type, consumer);
    }

    static void initialize() {
        GeyserApi api = GeyserApi.api();
        // With no API, or with the same API already installed, the existing listeners stay in
        // place.
        if (api == null || api == installed) return;
        // Availability stays off until both definition listeners have run under the new API.
        ArtifactProjection.available(false);
        try {
            // Types are looked up through Geyser's own class loader without initializing them; a
            // missing type throws and ends in failure.
            ClassLoader loader = GeyserApi.class.getClassLoader();
            Class<?> definitionType = Class.forName(
                    "org.geysermc.geyser.api.entity.definition.GeyserEntityDefinition", false, loader);
            Class<?> custom = Class.forName(
                    "org.geysermc.geyser.api.entity.custom.CustomEntityDefinition", false, loader);
            Class<?> defineType = Class.forName(
                    "org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntitiesEvent", false, loader);
            Class<?> propertyEvent = Class.forName(
                    "org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntityPropertiesEvent", false, loader);
            Class<?> spawnType = Class.forName(
                    "org.geysermc.geyser.api.event.java.ServerSpawnEntityEvent", false, loader);
            Class<?> entityType = Class.forName(
                    "org.geysermc.geyser.api.entity.type.GeyserEntity", false, loader);
            Class<?> dataType = Class.forName(
                    "org.geysermc.geyser.api.entity.data.GeyserEntityDataType", false, loader);
            Class<?> propertyType = Class.forName(
                    "org.geysermc.geyser.api.entity.property.GeyserEntityProperty", false, loader);
            Class<?> types = Class.forName(
                    "org.geysermc.geyser.api.entity.data.GeyserEntityDataTypes", false, loader);
            width = types.getField("WIDTH").get(null);
            height = types.getField("HEIGHT").get(null);
            override = entityType.getMethod("override", dataType, Object.class);
            updateProperty = entityType.getMethod("updateProperty", propertyType, Object.class);
            Method setDefinition = spawnType.getMethod("definition", definitionType);
            Method beforeSpawn = spawnType.getMethod("preSpawnConsumer", Consumer.class);
            Method uuid = spawnType.getMethod("uuid");
            Class<?> connection = Class.forName(
                    "org.geysermc.geyser.api.connection.GeyserConnection", false, loader);
            entities = connection.getMethod("entities");
            // byUuid is looked up on the declared return type of entities(), which has no
            // compile-time reference here.
            byUuid = entities.getReturnType().getMethod("byUuid", UUID.class);
            definition = custom.getMethod("of", String.class)
                    .invoke(null, "exampledev_rpg:artifact_field");
            // Flags are reset before subscribing so state from an earlier API cannot count toward
            // availability.
            failed = false;
            properties = false;
            defined = false;
            subscribe(api, defineType, event -> {
                try {
                    defineType.getMethod("register", custom).invoke(event, definition);
                    defined = true;
                    activate();
                } catch (ReflectiveOperationException | RuntimeException invalid) {
                    failure(invalid);
                }
            });
            subscribe(api, propertyEvent, event -> {
                try {
                    Class<?> identifier = Class.forName(
                            "org.geysermc.geyser.api.util.Identifier", false, loader);
                    Method of = identifier.getMethod("of", String.class);
                    // Registers an integer property on the artifact entity covering every
                    // ArtifactKind ordinal, 0 to values().length - 1, with REGENERATION's ordinal
                    // as default; with four kinds the range would be 0 to 3.
                    kindProperty = propertyEvent.getMethod("registerIntegerProperty",
                                    identifier, identifier, int.class, int.class, Integer.class)
                            .invoke(event, of.invoke(null, "exampledev_rpg:artifact_field"),
                                    of.invoke(null, "exampledev_rpg:kind"), 0,
                                    ArtifactKind.values().length - 1,
                                    ArtifactKind.REGENERATION.ordinal());
                    properties = true;
                    activate();
                } catch (ReflectiveOperationException | RuntimeException invalid) {
                    failure(invalid);
                }
            });
            // Only entities with an artifact projection are changed, and only once both
            // definitions exist and nothing has failed; other entities spawn untouched.
            subscribe(api, spawnType, event -> {
                try {
                    ArtifactProjection.View view = ArtifactProjection.view((UUID) uuid.invoke(event));
                    if (view == null || failed || !defined || !properties) return;
                    setDefinition.invoke(event, definition);
                    // The consumer runs on the entity before it spawns, so size and kind are set
                    // before spawning.
                    beforeSpawn.invoke(event, (Consumer<Object>) entity -> {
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
            installed = api;
            LOG.info("Artifact field model/property listeners installed; native and device checks remain separate.");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException unsupported) {
            failure(unsupported);
        }
    }

    /**
     * Overrides the width and height data and sets the kind property on one entity.
     */
    private static void apply(Object entity, ArtifactProjection.View view)
            throws ReflectiveOperationException {
        override.invoke(entity, width, view.width());
        override.invoke(entity, height, view.height());
        updateProperty.invoke(entity, kindProperty, view.kind());
    }

    /**
     * All three conditions are needed, so a single listener calling this leaves availability off.
     */
    private static void activate() {
        ArtifactProjection.available(defined && properties && !failed);
    }

    /**
     * Logs only the first failure, by exception class name; the flag stays set until the next
     * initialize resets it.
     */
    private static void failure(Throwable invalid) {
        if (!failed) LOG.error("Bedrock ritual model adapter paused; native fields and costs retained ({})",
                invalid.getClass().getSimpleName());
        failed = true;
        ArtifactProjection.available(false);
    }

    /**
     * Runs every fifth server tick; expiry happens even when the bridge is inactive.
     */
    static void tick(MinecraftServer server) {
        if (server.getTickCount() % 5 != 0) return;
        ArtifactProjection.expire();
        GeyserApi api = installed;
        if (api == null || !ArtifactProjection.available()) return;
        try {
            HashSet<UUID> current = new HashSet<>();
            List<ArtifactProjection.View> snapshots = ArtifactProjection.views();
            int count = 0;
            for (GeyserConnection connection : api.onlineConnections()) {
                // At most 128 connections are handled per pass. Later ones are skipped, and
                // because they are not added to current, their remembered views are dropped.
                if (++count > 128) break;
                UUID id = connection.javaUuid();
                current.add(id);
                Map<UUID, ArtifactProjection.View> known =
                        SENT.computeIfAbsent(id, unused -> new HashMap<>());
                Object data = entities.invoke(connection);
                HashSet<UUID> present = new HashSet<>();
                for (ArtifactProjection.View view : snapshots) {
                    // Views for entities this viewer does not track are skipped, and a view equal
                    // to the last one sent is not applied again.
                    Object entity = byUuid.invoke(data, view.uuid());
                    if (entity == null) continue;
                    present.add(view.uuid());
                    if (view.equals(known.get(view.uuid()))) continue;
                    apply(entity, view);
                    known.put(view.uuid(), view);
                }
                // Forgets entities this viewer no longer has, so a respawned entity gets its view
                // applied again.
                known.keySet().retainAll(present);
            }
            // Drops state for viewers that went offline.
            SENT.keySet().retainAll(current);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException invalid) {
            failure(invalid);
        }
    }

    /**
     * Status of listeners, definitions and availability, with the number of live artifact views;
     * deviceAccepted is always false.
     */
    static Map<String, Object> evidence() {
        return Map.of("listeners", installed != null, "definition", defined,
                "properties", properties, "available", ArtifactProjection.available(),
                "nativeFields", ArtifactProjection.views().size(), "deviceAccepted", false);
    }

    /**
     * Forgets sent views and clears artifact projection state; listeners and flags are kept.
     */
    static void clear(MinecraftServer server) {
        SENT.clear();
        ArtifactProjection.clear();
    }

    private GeyserArtifactBridge() {
    }
}
