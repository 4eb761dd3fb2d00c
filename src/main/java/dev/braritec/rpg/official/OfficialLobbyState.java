/*
 * Server-wide saved data that keeps at most one return route per player UUID plus a layout version
 * number. get loads it from the server's data storage, decoding through CODEC, or creates an empty
 * one. remember and markLayoutBuilt change it and call setDirty so storage writes the change on
 * the next save.
 */
package dev.braritec.rpg.official;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

final class OfficialLobbyState extends SavedData {
    /**
     * Routes are written as a list in map order; a missing routes field reads as empty and a
     * missing layout_version reads as 0.
     */
    private static final Codec<OfficialLobbyState> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    OfficialLobbyRoute.CODEC.listOf()
                            .optionalFieldOf("routes", List.of())
                            .forGetter(state -> List.copyOf(state.routes.values())),
                    ExtraCodecs.NON_NEGATIVE_INT
                            .optionalFieldOf("layout_version", 0)
                            .forGetter(state -> state.layoutVersion)
            ).apply(instance, OfficialLobbyState::new));
    private static final SavedDataType<OfficialLobbyState> TYPE =
            new SavedDataType<>(
                    Identifier.fromNamespaceAndPath(
                            "braritec_rpg",
                            "official_lobby_routes"
                    ),
                    OfficialLobbyState::new,
                    CODEC,
                    DataFixTypes.LEVEL
            );

    /**
     * Keyed by the route's own playerId, so storing a second route for a player replaces the first
     * while keeping its original insertion position.
     */
    private final Map<UUID, OfficialLobbyRoute> routes = new LinkedHashMap<>();
    private int layoutVersion;

    OfficialLobbyState() {
    }

    /**
     * A decoded list holding two routes for one player keeps the last; Math.max turns any negative
     * version into 0.
     */
    private OfficialLobbyState(List<OfficialLobbyRoute> routes, int layoutVersion) {
        routes.forEach(route -> this.routes.put(route.playerId(), route));
        this.layoutVersion = Math.max(0, layoutVersion);
    }

    static OfficialLobbyState get(MinecraftServer server) {
        return server.getDataStorage().computeIfAbsent(TYPE);
    }

    Optional<OfficialLobbyRoute> route(UUID playerId) {
        return Optional.ofNullable(routes.get(playerId));
    }

    int layoutVersion() {
        return layoutVersion;
    }

    void remember(OfficialLobbyRoute route) {
        routes.put(route.playerId(), route);
        setDirty();
    }

    /**
     * The version only moves forward: with the stored version at 2, calls with 1 or 2 change
     * nothing and mark nothing dirty, while a call with 3 stores 3.
     */
    void markLayoutBuilt(int version) {
        if (version <= layoutVersion) {
            return;
        }
        layoutVersion = version;
        setDirty();
    }
}
