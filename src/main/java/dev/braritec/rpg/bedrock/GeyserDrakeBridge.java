/*
 * Projects server-side drake entities onto Bedrock clients through Geyser's custom entity API.
 * Every Geyser type and member is reached by reflection, so absent API classes only switch the
 * projection off. initialize resolves the Geyser symbols once per GeyserApi instance, creates one
 * custom definition and subscribes three listeners: entity definition, property definition and
 * server entity spawn. The first two set defined and properties and call activate, which makes
 * DrakeProjection available only when both are set and nothing has failed. tick then resends
 * changed views every fifth game tick and records in SENT what each Bedrock viewer was last sent.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.drake.DrakeProjection;
import dev.braritec.rpg.official.OfficialBedrockIdentity;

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

/**
 * Optional Geyser Drake projection. The Geyser entity API symbols are looked up reflectively so
 * a missing or incompatible entity API only pauses the projection.
 */
final class GeyserDrakeBridge {
    /**
     * The GeyserApi instance the listeners were installed on. initialize returns early for this
     * same instance, and tick does nothing while it is null.
     */
    private static GeyserApi installed;
    private static Object definition;
    private static Object flightProperty;
    private static Object saddleProperty;
    /**
     * defined and properties record which of the two registration events have completed. failed
     * latches after any reflective error until a later initialize resets it.
     */
    private static boolean defined;
    private static boolean properties;
    private static boolean failed;

    /**
     * Reflectively resolved Geyser types and members, filled by initialize before any listener or
     * tick can use them.
     */
    private static Class<?> definitionType;
    private static Class<?> spawnType;
    private static Class<?> entityType;
    private static Class<?> dataType;
    private static Class<?> propertyType;
    private static Method setDefinition;
    private static Method beforeSpawn;
    private static Method spawnUuid;
    private static Method override;
    private static Method updateProperty;
    private static Method entities;
    private static Method byUuid;
    /**
     * width and height hold the WIDTH and HEIGHT entity data type constants that are passed to
     * override.
     */
    private static Object width;
    private static Object height;

    /**
     * Maps each Bedrock viewer, keyed by Java UUID, to the last view applied to each drake, keyed
     * by drake UUID, so tick only resends views that differ.
     */
    private static final Map<UUID, Map<UUID, DrakeProjection.View>> SENT = new HashMap<>();
    private static final Logger LOG = LoggerFactory.getLogger("ForestDrakeBridge");
    private static void subscribe(GeyserApi api, Class<?> type, Consumer<Event> listener) {
        api.eventBus().subscribe(EventRegistrar.of(GeyserDrakeBridge.class), type, listener);
    }

    /**
     * Every lookup uses GeyserApi's own class loader with initialize=false. A missing class,
     * method or field lands in the outer catch and pauses the projection instead of failing
     * startup.
     */
    static void initialize() {
        DrakeProjection.installIdentity(OfficialBedrockIdentity::authenticated);
        GeyserApi api = GeyserApi.api();
        // Skipped when Geyser is not loaded yet or this API instance already has listeners, so
        // repeated calls do not subscribe twice.
        if (api == null || api == installed) return;
        try {
            ClassLoader loader = GeyserApi.class.getClassLoader();
            definitionType = Class.forName("org.geysermc.geyser.api.entity.definition.GeyserEntityDefinition", false, loader);
            Class<?> custom = Class.forName("org.geysermc.geyser.api.entity.custom.CustomEntityDefinition", false, loader);
            Class<?> defineType = Class.forName("org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntitiesEvent", false, loader);
            Class<?> propEvent = Class.forName("org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntityPropertiesEvent", false, loader);
            spawnType = Class.forName("org.geysermc.geyser.api.event.java.ServerSpawnEntityEvent", false, loader);
            entityType = Class.forName("org.geysermc.geyser.api.entity.type.GeyserEntity", false, loader);
            dataType = Class.forName("org.geysermc.geyser.api.entity.data.GeyserEntityDataType", false, loader);
            propertyType = Class.forName("org.geysermc.geyser.api.entity.property.GeyserEntityProperty", false, loader);
            Class<?> dataTypes = Class.forName("org.geysermc.geyser.api.entity.data.GeyserEntityDataTypes", false, loader);
            width = dataTypes.getField("WIDTH").get(null);
            height = dataTypes.getField("HEIGHT").get(null);
            override = entityType.getMethod("override", dataType, Object.class);
            updateProperty = entityType.getMethod("updateProperty", propertyType, Object.class);
            setDefinition = spawnType.getMethod("definition", definitionType);
            beforeSpawn = spawnType.getMethod("preSpawnConsumer", Consumer.class);
            spawnUuid = spawnType.getMethod("uuid");
            Class<?> connection = Class.forName("org.geysermc.geyser.api.connection.GeyserConnection", false, loader);
            entities = connection.getMethod("entities");
            byUuid = entities.getReturnType().getMethod("byUuid", UUID.class);
            // One definition object is created here and shared by the define listener and every
            // spawn event.
            definition = custom.getMethod("of", String.class).invoke(null, "braritec_rpg:chorus_drake");
            // Reset so a new API instance starts unregistered and unpaused until its own events
            // arrive.
            failed = false; properties = false; defined = false;

            subscribe(api, defineType, event -> {
                try {
                    defineType.getMethod("register", custom).invoke(event, definition);
                    defined = true;
                    activate();
                }
                catch (ReflectiveOperationException | RuntimeException ex) { failure(ex); }
            });
            // Registers, on the drake identifier, a flight integer property ranged 0 to 2 with
            // default 0 and a saddle boolean defaulting to false. The returned handles are the
            // ones apply later updates.
            subscribe(api, propEvent, event -> {
                try {
                    Class<?> identifier = Class.forName("org.geysermc.geyser.api.util.Identifier", false, loader);
                    Method of = identifier.getMethod("of", String.class);
                    Object id = of.invoke(null, "braritec_rpg:chorus_drake");
                    flightProperty = propEvent.getMethod("registerIntegerProperty", identifier, identifier, int.class, int.class, Integer.class)
                        .invoke(event, id, of.invoke(null, "braritec_rpg:flight"), 0, 2, 0);
                    saddleProperty = propEvent.getMethod("registerBooleanProperty", identifier, identifier, boolean.class)
                        .invoke(event, id, of.invoke(null, "braritec_rpg:saddle"), false);
                    properties = true;
                    activate();
                }
                catch (ReflectiveOperationException | RuntimeException ex) { failure(ex); }
            });
            // Only entities that DrakeProjection has a view for are redirected, and only after
            // both registrations succeeded and nothing failed; otherwise the spawn proceeds
            // untouched.
            subscribe(api, spawnType, event -> {
                try {
                    UUID uuid = (UUID) spawnUuid.invoke(event);
                    DrakeProjection.View view = DrakeProjection.view(uuid);
                    if (view == null || failed || !defined || !properties) return;
                    setDefinition.invoke(event, definition);
                    // The view captured at spawn time is applied in the pre-spawn consumer, so the
                    // entity gets its size and properties before it is spawned.
                    beforeSpawn.invoke(event, (Consumer<Object>) entity -> {
                        try { apply(entity, view); }
                        catch (ReflectiveOperationException | RuntimeException ex) { failure(ex); }
                    });
                }
                catch (ReflectiveOperationException | RuntimeException ex) { failure(ex); }
            });
            DrakeProjection.installIdentity(OfficialBedrockIdentity::authenticated);
            // Set last, so a failure earlier in setup leaves installed null and a later initialize
            // retries.
            installed = api;
            LOG.info("Drake Entity API listeners installed; definition/property registration still required.");
        }
        catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
            failure(ex);
        }
    }

    private static void activate() { DrakeProjection.available(defined && properties && !failed); }

    /**
     * Logs only the first failure, by exception class, then keeps the projection unavailable until
     * a later initialize clears failed.
     */
    private static void failure(Throwable throwable) {
        if (!failed) LOG.error("Drake Bedrock representation paused; native bodies retained ({})", throwable.getClass().getSimpleName());
        failed = true;
        DrakeProjection.available(false);
    }

    /**
     * Sends every value unconditionally: width and height as data overrides, flight and saddle
     * through the registered property handles.
     */
    private static void apply(Object entity, DrakeProjection.View view) throws ReflectiveOperationException {
        override.invoke(entity, width, view.width());
        override.invoke(entity, height, view.height());
        updateProperty.invoke(entity, flightProperty, view.flight());
        updateProperty.invoke(entity, saddleProperty, view.saddle());
    }

    static void tick(MinecraftServer server) {
        // Runs only while the projection is available and only on overworld game times divisible
        // by 5; for example, time 1000 runs and times 1001 to 1004 skip.
        if (!DrakeProjection.available() || server.overworld().getGameTime() % 5L != 0L) return;
        GeyserApi api = installed;
        if (api == null) return;
        try {
            List<? extends GeyserConnection> connections = api.onlineConnections();
            HashSet<UUID> current = new HashSet<>();
            List<DrakeProjection.View> snapshots = DrakeProjection.views();
            int processed = 0;
            for (GeyserConnection connection : connections) {
                // At most 128 connections are handled per pass. Viewers beyond that are never
                // added to current, so their SENT entries are dropped below and they get a full
                // resend when next reached.
                if (++processed > 128) break;
                UUID viewer = connection.javaUuid();
                current.add(viewer);
                Map<UUID, DrakeProjection.View> sent = SENT.computeIfAbsent(viewer, ignored -> new HashMap<>());
                Object collection = entities.invoke(connection);
                HashSet<UUID> live = new HashSet<>();
                // byUuid finds only drakes this viewer's Geyser session currently tracks. A view
                // equal to the one last sent is skipped, so an unchanged drake costs one lookup
                // per pass.
                for (DrakeProjection.View view : snapshots) {
                    Object entity = byUuid.invoke(collection, view.uuid());
                    if (entity == null) continue;
                    live.add(view.uuid());
                    if (!view.equals(sent.get(view.uuid()))) {
                        apply(entity, view);
                        sent.put(view.uuid(), view);
                    }
                }
                // Forgets drakes that have left this viewer's session, so they are sent again if
                // they return.
                sent.keySet().retainAll(live);
            }
            // Drops stored state for viewers that are no longer among the handled connections.
            SENT.keySet().retainAll(current);
        }
        catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
            failure(ex);
        }
    }
    /**
     * Status map for diagnostics. Some entries are constants fixed in code; the rest reflect the
     * current listener, registration and availability state.
     */
    static Map<String, Object> evidence() {
        return Map.of("publicApiIntroduced", "2.11", "listeners", installed != null, "definition", defined, "properties", properties,
            "available", DrakeProjection.available(), "nativeServerDriving", true, "deviceAccepted", false);
    }

    /**
     * Forgets all per-viewer history, so every tracked drake is resent on the next pass.
     */
    static void clear(MinecraftServer server) { SENT.clear(); }

    private GeyserDrakeBridge() {}
}
