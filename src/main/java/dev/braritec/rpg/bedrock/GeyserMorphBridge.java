/*
 * Projects each player's morph form to Bedrock viewers through Geyser, binding the needed API
 * methods by reflection. initialize looks up the event, connection and entity methods and
 * subscribes to the entity-property event, where an integer player property is registered. tick
 * runs every fifth game tick and pushes each projected view's form, plus the matching skin form,
 * to every online viewer. A per-viewer cache prevents resending unchanged values. Any reflective
 * or runtime failure sets failed and marks MorphProjection unavailable, which stops tick until a
 * later initialize succeeds.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.morph.MorphProjection;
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

final class GeyserMorphBridge {
    /**
     * installed is the API instance whose lookups all succeeded and whose listener was subscribed.
     * property is the handle returned by the property registration.
     */
    private static GeyserApi installed; private static Object property;
    private static Method entities; private static Method byUuid; private static Method playerEntity; private static Method updateProperty;
    /**
     * failed limits logging to the first error. registered only feeds evidence.
     */
    private static boolean failed; private static boolean registered;
    /**
     * The entity is compared by reference, so a new entity object for the same player causes a
     * resend even if the form is unchanged.
     */
    private record Sent(Object entity, int form) {}
    /**
     * Maps viewer UUID to target player UUID to the last value sent to that viewer.
     */
    private static final Map<UUID, Map<UUID, Sent>> SENT = new HashMap<>();
    private static final Logger LOG = LoggerFactory.getLogger("ForestMorphBridge");
    @SuppressWarnings("unchecked")
    private static void subscribe(GeyserApi api, Class<?> type, Consumer<Event> consumer) {
        // The event class is only known through reflection, hence the unchecked cast to
        // Class<Event>.
        api.eventBus().subscribe(EventRegistrar.of(GeyserMorphBridge.class), (Class<Event>) type, consumer);
    }

    static void initialize() {
        // The identity check is installed on every call, even when Geyser is absent.
        MorphProjection.installIdentity(OfficialBedrockIdentity::authenticated);
        // Calling again with the same API instance does nothing, so the listener is never
        // subscribed twice.
        GeyserApi api = GeyserApi.api(); if (api == null || api == installed) return;
        try {
            ClassLoader loader = GeyserApi.class.getClassLoader();
            // Classes are resolved through Geyser's own loader without being initialized. A
            // missing class throws and lands in failure.
            Class<?> event = Class.forName("org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntityPropertiesEvent", false, loader);
            Class<?> identifier = Class.forName("org.geysermc.geyser.api.util.Identifier", false, loader);
            Method of = identifier.getMethod("of", String.class);
            Method registration = event.getMethod("registerIntegerProperty", identifier, identifier, int.class, int.class, Integer.class);
            Class<?> connection = Class.forName("org.geysermc.geyser.api.connection.GeyserConnection", false, loader);
            entities = connection.getMethod("entities"); playerEntity = connection.getMethod("playerEntity");
            byUuid = entities.getReturnType().getMethod("byUuid", UUID.class);
            Class<?> entity = Class.forName("org.geysermc.geyser.api.entity.type.GeyserEntity", false, loader);
            Class<?> prop = Class.forName("org.geysermc.geyser.api.entity.property.GeyserEntityProperty", false, loader);
            updateProperty = entity.getMethod("updateProperty", prop, Object.class); GeyserAccountSkins.loadForms();
            // Flags are reset before subscribing so a fresh API instance starts from a clean
            // state.
            failed = false; registered = false;
            subscribe(api, event, value -> {
                try {
                    // Registers an integer property named braritec_rpg:morph on
                    // minecraft:player, passing 0, 2 and 0 as the integer arguments.
                    property = registration.invoke(value, of.invoke(null, "minecraft:player"),
                            of.invoke(null, "braritec_rpg:morph"), 0, 2, 0);
                    // If a failure happened before this listener ran, projection stays
                    // unavailable.
                    registered = true; MorphProjection.available(!failed);
                } catch (ReflectiveOperationException | RuntimeException invalid) {failure(invalid);}
            });
            // installed is set only after every lookup succeeded, so a failed attempt is retried
            // on the next initialize.
            installed = api;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException invalid) {
            failure(invalid);
        }
    }

    private static void failure(Throwable cause) {
        // Only the first failure is logged. failed stays true until initialize resets it.
        if (!failed) LOG.error("Bedrock temporary forms paused; player profiles retained ({})",
                cause.getClass().getSimpleName()); failed = true; MorphProjection.available(false);
    }

    static void tick(MinecraftServer server) {
        // Runs only when projection is available and the overworld game time is a multiple of 5.
        if (!MorphProjection.available() || server.overworld().getGameTime() % 5L != 0L) return;
        try {
            GeyserApi api = installed; if (api == null) return;
            List<MorphProjection.View> snapshots = MorphProjection.views();
            HashSet<UUID> connections = new HashSet<>(); int count = 0;
            for (GeyserConnection viewer : api.onlineConnections()) {
                // Only the first 128 connections are processed. Later ones are not added to
                // connections, so their caches are dropped at the end of the tick.
                if (++count > 128) break; UUID viewerId = viewer.javaUuid(); connections.add(viewerId);
                Map<UUID, Sent> known = SENT.computeIfAbsent(viewerId, unused -> new HashMap<>());
                Object data = entities.invoke(viewer); HashSet<UUID> present = new HashSet<>();
                for (MorphProjection.View view : snapshots) {
                    // The viewer's own player comes from playerEntity, while other players are
                    // looked up in the viewer's entity cache by UUID.
                    Object entity = view.player().equals(viewerId) ? playerEntity.invoke(viewer)
                            : byUuid.invoke(data, view.player());
                    // Players the viewer has no entity for are skipped and left out of present.
                    // Their cache entries are then pruned, so they are resent once they appear.
                    if (entity == null) continue; present.add(view.player());
                    Sent before = known.get(view.player());
                    if (before != null && before.entity() == entity && before.form() == view.form()) continue;
                    updateProperty.invoke(entity, property, view.form());
                    GeyserAccountSkins.form(viewer, view.player(), view.form());
                    known.put(view.player(), new Sent(entity, view.form()));
                }
                // Drops cache entries for players this viewer no longer has.
                known.keySet().retainAll(present);
            }
            // Drops whole caches for viewers that were not processed this tick.
            SENT.keySet().retainAll(connections);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException invalid) {
            // Any error here disables projection for every viewer, not just the current one.
            failure(invalid);
        }
    }

    static Map<String, Object> evidence() {
        return Map.of("publicApiIntroduced", "2.11",
                "listeners", installed != null, "propertyRegistered", registered,
                "available", MorphProjection.available(), "nativePlayerInventory", true,
                "twoSharedGeometries", true, "deviceAccepted", false);
    }

    /**
     * Emptying the cache makes the next tick resend every form.
     */
    static void clear(net.minecraft.server.MinecraftServer server) {SENT.clear();}
    private GeyserMorphBridge() {}
}
