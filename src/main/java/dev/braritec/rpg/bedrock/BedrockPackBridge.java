/*
 * Decides whether a player who is an authenticated Bedrock identity may join, by checking that
 * Geyser's final resource-pack stack for that exact connection matches an operator-approved list
 * of SHA-256 hashes. After initialize subscribes to Geyser events, STACKS holds the latest
 * pack-load event per live connection, and the admission route installed by installAdmission reads
 * it. Admission also requires Geyser to force resource packs and every item, block, published-item
 * and model projection check to be complete. Any reflective or linkage failure becomes
 * REJECT_BEDROCK, and the evidence methods report the same checks as maps.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.industry.artifact.ArtifactProjection;
import dev.braritec.rpg.industry.drake.DrakeProjection;
import dev.braritec.rpg.industry.representation.BestiaryProjection;
import dev.braritec.rpg.industry.representation.EcosProjection;
import dev.braritec.rpg.official.OfficialBedrockIdentity;
import dev.braritec.rpg.resourcepack.BedrockPackAdmission;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.geysermc.geyser.api.event.EventRegistrar;
import org.geysermc.geyser.api.event.bedrock.SessionDisconnectEvent;
import org.geysermc.geyser.api.event.bedrock.SessionLoadResourcePacksEvent;

final class BedrockPackBridge {
    /**
     * Keyed by object identity, not equals, so an entry belongs to one connection object; a later
     * pack-load event for it replaces the earlier one, and disconnect removes it.
     */
    private static final Map<GeyserConnection, SessionLoadResourcePacksEvent> STACKS =
            Collections.synchronizedMap(new IdentityHashMap<>());
    /**
     * Set once by initialize and read unsynchronized by route; while false, route rejects every
     * authenticated Bedrock player.
     */
    private static boolean initialized;

    private BedrockPackBridge() {
    }

    /**
     * route is called with a player UUID and returns JAVA, REJECT_BEDROCK or VERIFIED_BEDROCK.
     */
    static void installAdmission() {
        BedrockPackAdmission.install(BedrockPackBridge::route);
    }

    static void clearSessions() {
        STACKS.clear();
    }

    /**
     * True only when all five projection checks pass; route and verifyActiveRepresentations depend
     * on it.
     */
    private static boolean originalModelsReady() {
        return EcosProjection.catalogComplete() && EcosProjection.available()
                && BestiaryProjection.available() && ArtifactProjection.available()
                && DrakeProjection.available();
    }

    /**
     * Always reports deviceAccepted false, because these checks cover server-side data only.
     */
    static Map<String, Object> originalModelEvidence() {
        return Map.of(
                "ready", originalModelsReady(),
                "originalModelCatalog", EcosProjection.catalogComplete(),
                "ecosLinkedForestAndRope", EcosProjection.available(),
                "bestiary", BestiaryProjection.available(),
                "artifactFields", ArtifactProjection.available(),
                "drake", DrakeProjection.available(),
                "deviceAccepted", false);
    }

    /**
     * Does nothing while the models are ready; otherwise it disconnects every authenticated
     * Bedrock player whose connection still accepts messages, and leaves Java players alone.
     */
    static void verifyActiveRepresentations(MinecraftServer server) {
        if (originalModelsReady()) return;
        // Loops over a copy, so disconnecting players cannot change the list being iterated.
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            if (OfficialBedrockIdentity.authenticated(player.getUUID())
                    && player.connection.isAcceptingMessages()) {
                player.connection.disconnect(Component.translatable("bedrock.braritec_rpg.entity_adapter_unavailable"));
            }
        }
    }

    static Map<String, Object> runtimeEvidence() {
        try {
            // Geyser's internal pack registry is reached by reflection; a change in those
            // internals ends up in the catch below.
            Object registryField = Class.forName("org.geysermc.geyser.registry.Registries")
                    .getField("RESOURCE_PACKS").get(null);
            Map<?, ?> packs = (Map<?, ?>) registryField.getClass().getMethod("get").invoke(registryField);
            var hashes = new ArrayList<String>();
            for (Object holder : packs.values()) {
                Object codec = holder.getClass().getMethod("codec").invoke(holder);
                byte[] sha = (byte[]) Class.forName("org.geysermc.geyser.api.pack.PackCodec")
                        .getMethod("sha256").invoke(codec);
                // Lowercase hex, the same format route builds and BedrockPackPolicy requires.
                hashes.add(HexFormat.of().formatHex(sha));
            }
            return Map.of(
                    "forced", forcedByGeyser(),
                    "packHashes", hashes,
                    "packCount", hashes.size(),
                    "catalog", BedrockCustomItemBridge.coverage(),
                    "publishedItems", BedrockPublishedItems.evidence(),
                    "blocks", BedrockCustomBlockBridge.coverage(),
                    "originalModels", originalModelEvidence(),
                    "deviceAccepted", false);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            // Only the exception's simple class name is reported.
            return Map.of("ready", false, "adapterError", unavailable.getClass().getSimpleName());
        }
    }

    /**
     * Runs its registrations only once, and a false result leaves initialized unset so a later
     * call can try again, for example while GeyserApi.api() still returns null.
     */
    static synchronized boolean initialize() {
        if (initialized) return true;
        try {
            GeyserApi api = GeyserApi.api();
            if (api == null) return false;
            var owner = EventRegistrar.of(BedrockPackBridge.class);
            api.eventBus().subscribe(owner, SessionLoadResourcePacksEvent.class,
                    event -> STACKS.put(event.connection(), event));
            api.eventBus().subscribe(owner, SessionDisconnectEvent.class,
                    event -> STACKS.remove(event.connection()));
            initialized = true;
            BraritecRpgMod.LOGGER.info(
                    "BEDROCK_PACK_BRIDGE_READY exactStackRequired=true nativeQualityPayload=false deviceAccepted=false");
            // A config read failure here is only logged; initialization still counts as
            // successful, and route will throw on the same read and reject.
            try {
                boolean forced = forcedByGeyser();
                BraritecRpgMod.LOGGER.info("BEDROCK_PACK_CONFIG_ACCESS compatible=true forced={} approvedPolicyPresent={}",
                        forced, !System.getProperty("braritec.bedrock.resourcePackHashes", "").isBlank());
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
                BraritecRpgMod.LOGGER.warn("BEDROCK_PACK_CONFIG_ACCESS compatible=false admission=REJECT");
            }
            return true;
        } catch (RuntimeException | LinkageError failure) {
            BraritecRpgMod.LOGGER.warn("Bedrock pack bridge unavailable; admission remains closed", failure);
            return false;
        }
    }

    /**
     * Non-authenticated players go straight to JAVA; every other outcome is decided only after the
     * live-state checks below.
     */
    private static BedrockPackAdmission.Route route(UUID player) {
        if (!OfficialBedrockIdentity.authenticated(player)) {
            return BedrockPackAdmission.Route.JAVA;
        }
        try {
            GeyserApi api = GeyserApi.api();
            GeyserConnection connection = api == null ? null : api.connectionByUuid(player);
            SessionLoadResourcePacksEvent event = connection == null ? null : STACKS.get(connection);
            // The connection must map back to the same Java UUID and the stored event must belong
            // to that same connection object, so a stack from another session cannot be used.
            boolean live = initialized
                    && Boolean.TRUE.equals(BedrockCustomItemBridge.coverage().get("complete"))
                    && originalModelsReady()
                    && Boolean.TRUE.equals(BedrockCustomBlockBridge.coverage().get("complete"))
                    && Boolean.TRUE.equals(BedrockPublishedItems.evidence().get("complete"))
                    && connection != null && player.equals(connection.javaUuid()) && event != null
                    && event.connection() == connection;
            if (!live) {
                BraritecRpgMod.LOGGER.warn(
                        "BEDROCK_PACK_ADMISSION player={} decision=REJECT_BEDROCK initialized={} connection={} javaUuid={} finalEvent={}",
                        player, initialized, connection != null, connection == null ? null : connection.javaUuid(), event != null);
                return BedrockPackAdmission.Route.REJECT_BEDROCK;
            }
            // Hashes keep the event's pack order, which matters because BedrockPackPolicy compares
            // the lists in order.
            List<String> hashes = event.resourcePacks().stream()
                    .map(pack -> HexFormat.of().formatHex(pack.codec().sha256()))
                    .toList();
            String approved = System.getProperty("braritec.bedrock.resourcePackHashes", "");
            // The first and third arguments are fixed to true because authentication and the
            // live-event check have already passed above; opt-in comes from a boolean system
            // property that defaults to false.
            BedrockPackAdmission.Route decision = BedrockPackPolicy.decide(true, Boolean.getBoolean("braritec.official.allowAuthenticatedBedrock"),
                    true, forcedByGeyser(), approved, hashes);
            BraritecRpgMod.LOGGER.info(
                    "BEDROCK_PACK_ADMISSION player={} decision={} expected={} actual={}",
                    player, decision, approved, hashes);
            return decision;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            BraritecRpgMod.LOGGER.warn(
                    "BEDROCK_PACK_ADMISSION player={} decision=REJECT_BEDROCK adapterFailure={}",
                    player, unavailable.getClass().getSimpleName());
            return BedrockPackAdmission.Route.REJECT_BEDROCK;
        }
    }

    /**
     * Reads GeyserImpl.getInstance().config().gameplay().forceResourcePacks() by reflection; the
     * cast unboxes the returned Boolean.
     */
    private static boolean forcedByGeyser() throws ReflectiveOperationException {
        Class<?> impl = Class.forName("org.geysermc.geyser.GeyserImpl");
        Object instance = impl.getMethod("getInstance").invoke(null);
        Object config = impl.getMethod("config").invoke(instance);
        Class<?> contract = Class.forName("org.geysermc.geyser.configuration.GeyserConfig");
        Object gameplay = contract.getMethod("gameplay").invoke(config);
        Class<?> gameContract = Class.forName("org.geysermc.geyser.configuration.GeyserConfig$GameplayConfig");
        return (boolean) gameContract.getMethod("forceResourcePacks").invoke(gameplay);
    }

}
