/*
 * Projects server-side Ecos creature views onto Bedrock clients through Geyser's custom entity
 * API, resolving Geyser symbols reflectively so an absent or changed API only pauses the
 * projection. initialize builds one custom definition per EcosProjection model. It then subscribes
 * listeners that register those definitions, register eleven properties per model, and redirect
 * projected spawns to their model's definition with a full first apply. activate enables the
 * projection only when every piece is registered and nothing failed. tick round-robins viewers and
 * entities under a lookup budget, sending only fields changed since each viewer's last view.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.representation.EcosProjection;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
 * Optional Geyser projection for the original Ecos models, their pose and boat properties. The
 * Geyser entity symbols are looked up reflectively so a missing or incompatible entity API only
 * pauses the projection.
 */
final class GeyserEcosBridge {
    /**
     * Set only after setup finishes. initialize skips an already-installed instance, and tick does
     * nothing while it is null.
     */
    private static GeyserApi installed;

    /**
     * Property handles returned by registration for one model, one per projected field, in the
     * same order apply updates them.
     */
    private record Properties(Object action, Object progress, Object sitting, Object deathTicks,
            Object rowLeft, Object rowRight, Object night, Object endDx, Object endDy, Object endDz,
            Object molted) {}

    /**
     * Per-viewer state: the last view sent for each entity UUID, and the index in the snapshot
     * list where the next pass resumes.
     */
    private static final class Viewer {
        final Map<UUID, EcosProjection.View> sent = new HashMap<>();
        int cursor;
    }

    /**
     * Keyed by model id in catalog order; the LinkedHashMap keeps definition registration in that
     * same order.
     */
    private static final Map<String, Object> DEFINITIONS = new LinkedHashMap<>();
    private static final Map<String, Properties> PROPERTIES = new LinkedHashMap<>();
    /**
     * Keyed by the viewer's Java UUID. An entry is removed once its connection is no longer among
     * the first 128 online.
     */
    private static final Map<UUID, Viewer> VIEWERS = new HashMap<>();

    private static Object width;
    private static Object height;
    private static Object scale;
    private static Method override;
    private static Method updateProperty;
    private static Method entities;
    private static Method byUuid;
    /**
     * Members of Geyser's internal entity class, used only to read, clear and flush the power-jump
     * flag on mount entities.
     */
    private static Method getFlag;
    private static Method setFlag;
    private static Method flushMetadata;
    private static Method entitySession;
    private static Method onEntityLoop;
    private static Object powerJump;
    /**
     * volatile because the event listeners write them and activate and tick read them.
     */
    private static volatile boolean defined;
    private static volatile boolean properties;
    private static volatile boolean failed;
    /**
     * viewerCursor rotates which viewer is served first each pass. lookupCount and updateCount are
     * counters reported by evidence.
     */
    private static int viewerCursor;
    private static long lookupCount;
    private static long updateCount;

    private static final Logger LOG = LoggerFactory.getLogger("ForestEcosBridge");

    private static void subscribe(GeyserApi api, Class<?> type, Consumer<Event> listener) {
        api.eventBus().subscribe(EventRegistrar.of(GeyserEcosBridge.class), type, listener);
    }

    static void initialize() {
        GeyserApi api = GeyserApi.api();
        if (api == null || api == installed) return;
        // Marked unavailable before any lookup, so spawns and ticks are not redirected while setup
        // runs or after it fails.
        EcosProjection.available(false);
        try {
            ClassLoader loader = GeyserApi.class.getClassLoader();
            Class<?> definitionType = Class.forName("org.geysermc.geyser.api.entity.definition.GeyserEntityDefinition", false, loader);
            Class<?> custom = Class.forName("org.geysermc.geyser.api.entity.custom.CustomEntityDefinition", false, loader);
            Class<?> defineType = Class.forName("org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntitiesEvent", false, loader);
            Class<?> propertyEvent = Class.forName("org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntityPropertiesEvent", false, loader);
            Class<?> spawnType = Class.forName("org.geysermc.geyser.api.event.java.ServerSpawnEntityEvent", false, loader);
            Class<?> entityType = Class.forName("org.geysermc.geyser.api.entity.type.GeyserEntity", false, loader);
            Class<?> dataType = Class.forName("org.geysermc.geyser.api.entity.data.GeyserEntityDataType", false, loader);
            Class<?> propertyType = Class.forName("org.geysermc.geyser.api.entity.property.GeyserEntityProperty", false, loader);
            Class<?> types = Class.forName("org.geysermc.geyser.api.entity.data.GeyserEntityDataTypes", false, loader);
            width = types.getField("WIDTH").get(null);
            height = types.getField("HEIGHT").get(null);
            scale = types.getField("SCALE").get(null);
            override = entityType.getMethod("override", dataType, Object.class);
            updateProperty = entityType.getMethod("updateProperty", propertyType, Object.class);
            // These lookups reach Geyser internals rather than its public API. If any is missing,
            // it throws into the outer catch and pauses the whole projection.
            Class<?> nativeEntity = Class.forName("org.geysermc.geyser.entity.type.Entity", false, loader);
            Class<?> flagType = Class.forName("org.geysermc.geyser.shaded.org.cloudburstmc.protocol.bedrock.data.entity.EntityFlag", false, loader);
            powerJump = flagType.getField("CAN_POWER_JUMP").get(null);
            getFlag = nativeEntity.getMethod("getFlag", flagType);
            setFlag = nativeEntity.getMethod("setFlag", flagType, boolean.class);
            flushMetadata = nativeEntity.getMethod("updateBedrockMetadata");
            entitySession = nativeEntity.getMethod("getSession");
            onEntityLoop = entitySession.getReturnType().getMethod("ensureInEventLoop", Runnable.class);
            Method setDefinition = spawnType.getMethod("definition", definitionType);
            Method beforeSpawn = spawnType.getMethod("preSpawnConsumer", Consumer.class);
            Method uuid = spawnType.getMethod("uuid");
            Class<?> connection = Class.forName("org.geysermc.geyser.api.connection.GeyserConnection", false, loader);
            entities = connection.getMethod("entities");
            byUuid = entities.getReturnType().getMethod("byUuid", UUID.class);
            // Cleared before rebuilding, so reinitializing against a new API instance keeps no
            // handles from the previous one.
            DEFINITIONS.clear(); PROPERTIES.clear(); failed = false; properties = false; defined = false;
            // Each definition is created from the model's definition identifier but stored under
            // model.id(), the key that the spawn listener, apply and PROPERTIES all use.
            for (EcosProjection.Model model : EcosProjection.models()) {
                DEFINITIONS.put(model.id(), custom.getMethod("of", String.class).invoke(null, model.definition()));
            }
            subscribe(api, defineType, event -> {
                try {
                    // Registers every definition. A single failed registration triggers failure
                    // and leaves defined false.
                    for (Object definition : DEFINITIONS.values()) defineType.getMethod("register", custom).invoke(event, definition);
                    defined = true; activate();
                }
                catch (ReflectiveOperationException | RuntimeException ex) { failure(ex); }
            });
            subscribe(api, propertyEvent, event -> {
                try {
                    Class<?> identifier = Class.forName("org.geysermc.geyser.api.util.Identifier", false, loader);
                    Method of = identifier.getMethod("of", String.class);
                    // Each model gets the same eleven properties on its own identifier. Ranges are
                    // action 0 to 7, progress 0 to 100, death ticks 0 to 40, oar rows -30 to 30 as
                    // floats, and end offsets -12 to 12. Booleans default to false and numbers to
                    // 0.
                    Method integer = propertyEvent.getMethod("registerIntegerProperty", identifier, identifier, int.class, int.class, Integer.class);
                    Method bool = propertyEvent.getMethod("registerBooleanProperty", identifier, identifier, boolean.class);
                    Method floating = propertyEvent.getMethod("registerFloatProperty", identifier, identifier, float.class, float.class, Float.class);
                    for (EcosProjection.Model model : EcosProjection.models()) {
                        Object id = of.invoke(null, model.definition());
                        PROPERTIES.put(model.id(), new Properties(
                            integer.invoke(event, id, of.invoke(null, "braritec_rpg:action"), 0, 7, 0),
                            integer.invoke(event, id, of.invoke(null, "braritec_rpg:progress"), 0, 100, 0),
                            bool.invoke(event, id, of.invoke(null, "braritec_rpg:sitting"), false),
                            integer.invoke(event, id, of.invoke(null, "braritec_rpg:death_ticks"), 0, 40, 0),
                            floating.invoke(event, id, of.invoke(null, "braritec_rpg:row_l"), -30F, 30F, 0F),
                            floating.invoke(event, id, of.invoke(null, "braritec_rpg:row_r"), -30F, 30F, 0F),
                            bool.invoke(event, id, of.invoke(null, "braritec_rpg:night"), false),
                            integer.invoke(event, id, of.invoke(null, "braritec_rpg:end_dx"), -12, 12, 0),
                            integer.invoke(event, id, of.invoke(null, "braritec_rpg:end_dy"), -12, 12, 0),
                            integer.invoke(event, id, of.invoke(null, "braritec_rpg:end_dz"), -12, 12, 0),
                            bool.invoke(event, id, of.invoke(null, "braritec_rpg:molted"), false)));
                    }
                    properties = true; activate();
                }
                catch (ReflectiveOperationException | RuntimeException ex) { failure(ex); }
            });
            subscribe(api, spawnType, event -> {
                try {
                    EcosProjection.View view = EcosProjection.view((UUID) uuid.invoke(event));
                    // Spawns are left alone unless the entity has a view and activate has declared
                    // the projection available.
                    if (view == null || !EcosProjection.available()) return;
                    setDefinition.invoke(event, DEFINITIONS.get(view.model().id()));
                    beforeSpawn.invoke(event, (Consumer<Object>) entity -> {
                        // Passing null as the old view makes apply send every field, giving the
                        // new entity its full state before it spawns.
                        try { apply(entity, view, null); }
                        catch (ReflectiveOperationException | RuntimeException ex) { failure(ex); }
                    });
                }
                catch (ReflectiveOperationException | RuntimeException ex) { failure(ex); }
            });
            installed = api;
            LOG.info("Original Ecos/Linked model, pose and boat listeners installed; runtime and device validation pending.");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) { failure(ex); }
    }

    /**
     * Compares view against old field by field with != and sends only changed fields, or all of
     * them when old is null. For example, progress going from 40 to 41 sends one property update
     * while unchanged width, height and scale are skipped. The property handles come from
     * PROPERTIES under the view's model id.
     */
    private static void apply(Object entity, EcosProjection.View view, EcosProjection.View old)
        throws ReflectiveOperationException {
        // Mounts first have the power-jump flag cleared, here without an explicit metadata flush.
        if (view.family() == EcosProjection.Family.MOUNT) clearHorseJump(entity, false);
        if (old == null || old.width() != view.width()) override.invoke(entity, width, view.width());
        if (old == null || old.height() != view.height()) override.invoke(entity, height, view.height());
        if (old == null || old.scale() != view.scale()) override.invoke(entity, scale, view.scale());
        Properties p = PROPERTIES.get(view.model().id());
        if (old == null || old.action() != view.action()) updateProperty.invoke(entity, p.action(), view.action());
        if (old == null || old.progress() != view.progress()) updateProperty.invoke(entity, p.progress(), view.progress());
        if (old == null || old.sitting() != view.sitting()) updateProperty.invoke(entity, p.sitting(), view.sitting());
        if (old == null || old.deathTicks() != view.deathTicks()) updateProperty.invoke(entity, p.deathTicks(), view.deathTicks());
        if (old == null || old.rowLeft() != view.rowLeft()) updateProperty.invoke(entity, p.rowLeft(), view.rowLeft());
        if (old == null || old.rowRight() != view.rowRight()) updateProperty.invoke(entity, p.rowRight(), view.rowRight());
        if (old == null || old.night() != view.night()) updateProperty.invoke(entity, p.night(), view.night());
        if (old == null || old.endDx() != view.endDx()) updateProperty.invoke(entity, p.endDx(), view.endDx());
        if (old == null || old.endDy() != view.endDy()) updateProperty.invoke(entity, p.endDy(), view.endDy());
        if (old == null || old.endDz() != view.endDz()) updateProperty.invoke(entity, p.endDz(), view.endDz());
        if (old == null || old.molted() != view.molted()) updateProperty.invoke(entity, p.molted(), view.molted());
        // Counts apply calls, not individual field sends.
        synchronized (GeyserEcosBridge.class) { updateCount++; }
    }

    /**
     * The flag check and change run on the entity session's event loop through ensureInEventLoop.
     * An entity without the flag set is left untouched, and flush pushes the changed metadata
     * right away. Errors inside the runnable go to failure rather than to the caller.
     */
    private static void clearHorseJump(Object entity, boolean flush) throws ReflectiveOperationException {
        onEntityLoop.invoke(entitySession.invoke(entity), (Runnable) () -> {
            try {
                if (!Boolean.TRUE.equals(getFlag.invoke(entity, powerJump))) return;
                setFlag.invoke(entity, powerJump, false);
                if (flush) flushMetadata.invoke(entity);
            } catch (ReflectiveOperationException | RuntimeException ex) { failure(ex); }
        });
    }

    /**
     * The size checks keep the projection off after a partial registration; for example, three
     * catalog models with only two property sets leave it unavailable.
     */
    private static void activate() {
        EcosProjection.available(EcosProjection.catalogComplete() && defined && properties
            && DEFINITIONS.size() == EcosProjection.models().size()
            && PROPERTIES.size() == DEFINITIONS.size() && !failed);
    }

    /**
     * Logs only the first failure, by exception class. failed stays set until initialize runs for
     * a new API instance.
     */
    private static void failure(Throwable ex) {
        if (!failed) LOG.error("Ecos representation paused; native bodies and inventory retained ({})", ex.getClass().getSimpleName());
        failed = true; EcosProjection.available(false);
    }

    static void tick(MinecraftServer server) {
        // Runs on even server ticks only.
        if (server.getTickCount() % 2 != 0) return;
        GeyserApi api = installed;
        if (api == null || !EcosProjection.available()) return;
        try {
            // Serves at most the first 128 online connections. Viewers and sent entries are pruned
            // before the early return, so disconnected viewers and vanished entities are forgotten
            // even when there is nothing to send.
            List<? extends GeyserConnection> connections = api.onlineConnections().stream().limit(128).toList();
            HashSet<UUID> current = new HashSet<>();
            for (GeyserConnection connection : connections) current.add(connection.javaUuid());
            VIEWERS.keySet().retainAll(current);
            List<EcosProjection.View> snapshots = EcosProjection.views();
            HashSet<UUID> live = new HashSet<>();
            for (EcosProjection.View view : snapshots) live.add(view.uuid());
            for (Viewer viewer : VIEWERS.values()) viewer.sent.keySet().retainAll(live);
            if (connections.isEmpty() || snapshots.isEmpty()) return;
            // Round-robin start. With 3 viewers and viewerCursor 7, the pass starts at viewer 1
            // and visits 1, 2, then 0.
            int first = Math.floorMod(viewerCursor++, connections.size());
            // Splits about 4096 lookups per pass among viewers, at least 1 each; for example, 3
            // viewers get 1365 each. Each budget is also capped at the snapshot count, so no
            // entity is visited twice for one viewer in a pass.
            int perViewer = Math.max(1, 4096 / connections.size());
            for (int offset = 0; offset < connections.size(); offset++) {
                GeyserConnection connection = connections.get((first + offset) % connections.size());
                Viewer viewer = VIEWERS.computeIfAbsent(connection.javaUuid(), ignored -> new Viewer());
                Object collection = entities.invoke(connection);
                // floorMod keeps the resume index valid when the snapshot list has shrunk since
                // the last pass.
                int start = Math.floorMod(viewer.cursor, snapshots.size());
                int budget = Math.min(perViewer, snapshots.size());
                for (int i = 0; i < budget; i++) {
                    EcosProjection.View view = snapshots.get((start + i) % snapshots.size());
                    lookupCount++;
                    Object entity = byUuid.invoke(collection, view.uuid());
                    // An entity unknown to this viewer's session is forgotten, so it receives a
                    // full apply once it appears.
                    if (entity == null) { viewer.sent.remove(view.uuid()); continue; }
                    // Mounts get the power-jump flag cleared, with a metadata flush, on every
                    // visit, even when the view is unchanged.
                    if (view.family() == EcosProjection.Family.MOUNT) clearHorseJump(entity, true);
                    EcosProjection.View previous = viewer.sent.get(view.uuid());
                    if (!view.equals(previous)) {
                        apply(entity, view, previous);
                        viewer.sent.put(view.uuid(), view);
                    }
                }
                // Resumes after the last visited snapshot next time; with 10 snapshots, start 8
                // and budget 4, the next start is 2.
                viewer.cursor = (start + budget) % snapshots.size();
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) { failure(ex); }
    }

    /**
     * Diagnostic snapshot of listener, registration and availability state plus the lookup and
     * update counters; deviceAccepted is always false.
     */
    static Map<String, Object> evidence() {
        return Map.of("listeners", installed != null, "definitions", defined, "properties", properties,
            "available", EcosProjection.available(), "models", DEFINITIONS.size(),
            "nativeSnapshots", EcosProjection.views().size(), "lookups", lookupCount, "updates", updateCount,
            "deviceAccepted", false);
    }
    /**
     * Resets viewer history, the rotation cursor and the counters, and calls EcosProjection.clear.
     * Listener and registration state are kept.
     */
    static void clear(MinecraftServer server) {
        VIEWERS.clear(); EcosProjection.clear(); viewerCursor = 0;
        lookupCount = updateCount = 0;
    }

    private GeyserEcosBridge() {}
}
