/*
 * Lets Bedrock clients draw bestiary creatures as custom entities with size and appearance
 * properties, reaching the Geyser entity API only through reflection. initialize looks up the
 * needed classes and methods, creates one custom definition per family, and subscribes to three
 * events: entity definition, property registration and server entity spawn. Projection is switched
 * on only after both registration events have succeeded, and any failure keeps it off until
 * initialize resets the state. Spawned entities get their view before they appear, and tick
 * applies changed views again to tracked entities on every fifth server tick.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.creature.bestiary.BestiaryKind;
import dev.braritec.rpg.industry.representation.BestiaryProjection;

import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.server.MinecraftServer;

import org.geysermc.event.Event;
import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.event.EventRegistrar;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class GeyserBestiaryBridge {
    private GeyserBestiaryBridge(){}

    private static final Logger LOG = LoggerFactory.getLogger("ForestBestiaryBridge");
    /**
     * One custom entity definition per family, built in initialize and registered by the
     * define-entities handler.
     */
    private static final Map<BestiaryProjection.Family, Object> DEFINITIONS = new EnumMap<>(BestiaryProjection.Family.class);
    /**
     * Per family, the property handles returned by the property registration event; apply needs an
     * entry for the view's family.
     */
    private static final Map<BestiaryProjection.Family, Properties> PROPERTIES = new EnumMap<>(BestiaryProjection.Family.class);
    /**
     * For each Java player UUID, the last view applied to each tracked creature UUID, so tick only
     * resends views that changed; both levels are pruned on every pass.
     */
    private static final Map<UUID, Map<UUID, BestiaryProjection.View>> SENT = new HashMap<>();
    /**
     * Data-type constants and reflected methods are looked up once in initialize and shared by
     * apply and tick.
     */
    private static Object width;
    private static Object height;
    private static Object scale;
    private static Method override;
    private static Method updateProperty;
    private static Method entities;
    private static Method byUuid;
    /**
     * The API instance whose listeners are installed; initialize returns early for that same
     * instance, so its listeners are subscribed only once.
     */
    private static GeyserApi installed;
    /**
     * Set by the two registration handlers; activate needs both to be true.
     */
    private static boolean defined;
    private static boolean properties;
    /**
     * Latched by failure and cleared only when initialize reaches its reset step.
     */
    private static boolean failed;

    static void initialize() {
        GeyserApi api = GeyserApi.api();
        // Null means Geyser is not loaded, and the same instance means the listeners already
        // exist.
        if(api == null || api == installed) return;
        // Projection stays off while the lookups run and until both registration events succeed.
        BestiaryProjection.available(false);
        try {
            ClassLoader loader = GeyserApi.class.getClassLoader();
            Class<?> definition = Class.forName("org.geysermc.geyser.api.entity.definition.GeyserEntityDefinition", false, loader);
            Class<?> custom = Class.forName("org.geysermc.geyser.api.entity.custom.CustomEntityDefinition", false, loader);
            Class<?> define = Class.forName("org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntitiesEvent", false, loader);
            Class<?> defineProperties = Class.forName("org.geysermc.geyser.api.event.lifecycle.GeyserDefineEntityPropertiesEvent", false, loader);
            Class<?> spawn = Class.forName("org.geysermc.geyser.api.event.java.ServerSpawnEntityEvent", false, loader);
            Class<?> entityType = Class.forName("org.geysermc.geyser.api.entity.type.GeyserEntity", false, loader);
            Class<?> type = Class.forName("org.geysermc.geyser.api.entity.data.GeyserEntityDataType", false, loader);
            Class<?> property = Class.forName("org.geysermc.geyser.api.entity.property.GeyserEntityProperty", false, loader);
            Class<?> types = Class.forName("org.geysermc.geyser.api.entity.data.GeyserEntityDataTypes", false, loader);
            // Static fields are read with a null receiver and later passed to override as the
            // data-type key.
            width = types.getField("WIDTH").get(null);
            height = types.getField("HEIGHT").get(null);
            scale = types.getField("SCALE").get(null);
            override = entityType.getMethod("override", type, Object.class);
            updateProperty = entityType.getMethod("updateProperty", property, Object.class);
            Method setDefinition = spawn.getMethod("definition", definition);
            Method prepare = spawn.getMethod("preSpawnConsumer", Consumer.class);
            Method id = spawn.getMethod("uuid");
            Class<?> connection = Class.forName("org.geysermc.geyser.api.connection.GeyserConnection", false, loader);
            entities = connection.getMethod("entities");
            byUuid = entities.getReturnType().getMethod("byUuid", UUID.class);
            // State is reset only after every lookup has succeeded, and the definitions are then
            // rebuilt from scratch.
            DEFINITIONS.clear();
            PROPERTIES.clear();
            failed = false;
            properties = false;
            defined = false;
            // CustomEntityDefinition.of is static, so it is invoked with a null receiver and the
            // family id string.
            for(BestiaryProjection.Family family:BestiaryProjection.Family.values()) DEFINITIONS.put(family, custom.getMethod("of", String.class).invoke(null, family.id()));
            // Registers every definition on the event, then lets activate decide whether both
            // registration steps are done.
            subscribe(api, define, event -> {
                try {
                    for(Object value:DEFINITIONS.values()) define.getMethod("register", custom).invoke(event, value);
                    defined = true;
                    activate();
                } catch(ReflectiveOperationException|RuntimeException ex) { failure(ex); }
            });
            subscribe(api, defineProperties, event -> {
                try {
                    Class<?> ident = Class.forName("org.geysermc.geyser.api.util.Identifier", false, loader);
                    Method of = ident.getMethod("of", String.class);
                    Method numeric = defineProperties.getMethod("registerIntegerProperty", ident, ident, int.class, int.class, Integer.class);
                    Method flag = defineProperties.getMethod("registerBooleanProperty", ident, ident, boolean.class);
                    for(BestiaryProjection.Family family:BestiaryProjection.Family.values()) {
                        Object owner = of.invoke(null, family.id());
                        // The record arguments follow the Properties field order. kind covers
                        // every BestiaryKind ordinal (with 5 kinds that is 0 to 4), phase covers 0
                        // to 3, armor and helmet cover 0 to 2, and charges covers 0 to 9. flowers
                        // defaults to true and sword to false.
                        PROPERTIES.put(family, new Properties(
                                numeric.invoke(event, owner, of.invoke(null, "braritec_rpg:kind"), 0, BestiaryKind.values().length - 1, 0),
                                numeric.invoke(event, owner, of.invoke(null, "braritec_rpg:phase"), 0, 3, 0),
                                flag.invoke(event, owner, of.invoke(null, "braritec_rpg:flowers"), true),
                                numeric.invoke(event, owner, of.invoke(null, "braritec_rpg:armor"), 0, 2, 0),
                                numeric.invoke(event, owner, of.invoke(null, "braritec_rpg:helmet"), 0, 2, 0),
                                flag.invoke(event, owner, of.invoke(null, "braritec_rpg:sword"), false),
                                numeric.invoke(event, owner, of.invoke(null, "braritec_rpg:charges"), 0, 9, 0)
                        ));
                    }
                    properties = true;
                    activate();
                } catch(ReflectiveOperationException|RuntimeException ex) { failure(ex); }
            });
            // Only entities that BestiaryProjection has a view for are switched to their family's
            // definition; all others spawn unchanged.
            subscribe(api, spawn, event -> {
                try {
                    BestiaryProjection.View view = BestiaryProjection.view((UUID)id.invoke(event));
                    // Availability is checked on every spawn, so a later failure stops new custom
                    // spawns.
                    if(view == null || !BestiaryProjection.available()) return;
                    setDefinition.invoke(event, DEFINITIONS.get(view.family()));
                    // The pre-spawn consumer applies size and properties before the entity is
                    // spawned on the client.
                    prepare.invoke(event, (Consumer<Object>)entity -> {
                        try { apply(entity, view); }
                        catch(ReflectiveOperationException|RuntimeException ex) { failure(ex); }
                    });
                } catch(ReflectiveOperationException|RuntimeException ex) { failure(ex); }
            });
            // installed is set only after every subscription; an earlier exception leaves it
            // unchanged, so the next initialize call tries again.
            installed = api;
            LOG.info("Original bestiary model/phase listeners installed; runtime and device checks still required.");
        } catch(ReflectiveOperationException|LinkageError|RuntimeException ex) {
            // A lookup or subscription error pauses projection instead of propagating.
            failure(ex);
        }
    }

    /**
     * Applies three size overrides and then seven properties to one Bedrock entity. kind is sent
     * as its enum ordinal, which matches the 0-based range registered for it. A family missing
     * from PROPERTIES leaves p null, and callers treat the resulting exception as a failure.
     */
    private static void apply(Object entity, BestiaryProjection.View view) throws ReflectiveOperationException {
        override.invoke(entity, width, view.width());
        override.invoke(entity, height, view.height());
        override.invoke(entity, scale, view.scale());
        Properties p = PROPERTIES.get(view.family());
        updateProperty.invoke(entity, p.kind(), view.kind().ordinal());
        updateProperty.invoke(entity, p.phase(), view.phase());
        updateProperty.invoke(entity, p.flowers(), view.flowers());
        updateProperty.invoke(entity, p.armor(), view.armor());
        updateProperty.invoke(entity, p.helmet(), view.helmet());
        updateProperty.invoke(entity, p.sword(), view.sword());
        updateProperty.invoke(entity, p.charges(), view.charges());
    }

    private static void activate() {
        // Available only once both registration events completed for all four families without failure.
        BestiaryProjection.available(defined && properties && DEFINITIONS.size() == 4 && PROPERTIES.size() == 4 && !failed);
    }

    /**
     * Logs only the first failure, then keeps projection off until initialize clears the flag.
     */
    private static void failure(Throwable ex) {
        if(!failed) LOG.error("Bestiary representation paused; native identities and behavior retained ({})", ex.getClass().getSimpleName());
        failed = true;
        BestiaryProjection.available(false);
    }

    /**
     * Called on every server tick but works only when the tick count is a multiple of 5, for
     * example 0, 5 and 10.
     */
    static void tick(MinecraftServer server) {
        if(server.getTickCount() % 5 != 0) return;
        GeyserApi api = installed;
        // Uses the installed API rather than GeyserApi.api(), so a newer instance is ignored until
        // initialize installs it.
        if(api == null || !BestiaryProjection.available()) return;
        try {
            HashSet<UUID> online = new HashSet<>();
            List<BestiaryProjection.View> views = BestiaryProjection.views();
            int scanned = 0;
            // Re-sends changed snapshots to at most 128 Bedrock connections.
            for(var connection:api.onlineConnections()) {
                // Connections past the 128th are neither scanned nor added to online, so their
                // SENT entries are dropped and every view is applied again when they are next
                // scanned.
                if(++scanned > 128) break;
                UUID player = connection.javaUuid();
                online.add(player);
                // Keyed by Java UUID; a player's entry is created on the first scan.
                Map<UUID, BestiaryProjection.View> last = SENT.computeIfAbsent(player, unused -> new HashMap<>());
                Object rows = entities.invoke(connection);
                HashSet<UUID> live = new HashSet<>();
                for(BestiaryProjection.View view:views) {
                    // byUuid returns null for creatures this connection is not tracking; those are
                    // skipped and not recorded.
                    Object tracked = byUuid.invoke(rows, view.uuid());
                    if(tracked == null) continue;
                    live.add(view.uuid());
                    // Uses record equality, so a view identical to the last one applied is not
                    // sent again, while a creature with no earlier entry is always applied.
                    if(!view.equals(last.get(view.uuid()))) {
                        apply(tracked, view);
                        last.put(view.uuid(), view);
                    }
                }
                // Forgets creatures this connection no longer tracks, so they are applied in full
                // if they are tracked again.
                last.keySet().retainAll(live);
            }
            // Drops the state of players who went offline or fell beyond the scan limit.
            SENT.keySet().retainAll(online);
        } catch(ReflectiveOperationException|LinkageError|RuntimeException ex) {
            failure(ex);
        }
    }

    /**
     * Diagnostic map of the listener and registration flags, availability, and species and
     * snapshot counts.
     */
    static Map<String, Object> evidence() {
        return Map.of("listeners", installed != null, "definitions", defined, "properties", properties,
                "available", BestiaryProjection.available(), "species", BestiaryKind.values().length,
                "nativeSnapshots", BestiaryProjection.views().size(), "deviceAccepted", false);
    }

    /**
     * Forgets every sent view, so the next tick applies all views again, and calls
     * BestiaryProjection.clear().
     */
    static void clear(MinecraftServer server) { SENT.clear(); BestiaryProjection.clear(); }

    /**
     * Every handler shares one registrar keyed on this class.
     */
    private static void subscribe(GeyserApi api, Class<?> type, Consumer<Event> handler) {
        api.eventBus().subscribe(EventRegistrar.of(GeyserBestiaryBridge.class), type, handler);
    }

    /**
     * Opaque property handles from the registration event, one for each appearance field of a
     * view.
     */
    private record Properties(Object kind, Object phase, Object flowers, Object armor, Object helmet, Object sword, Object charges){}
}
