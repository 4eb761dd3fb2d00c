/*
 * Holds and serialises one player's saved return point: dimension id, position, rotation, game
 * type id, invulnerability flag and an optional vitals snapshot. Every instance goes through the
 * compact constructor, and CODEC builds through it as well, so decoded and hand-built routes obey
 * the same checks.
 */
package dev.braritec.rpg.official;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.level.GameType;

record OfficialLobbyRoute(
        UUID playerId,
        String dimensionId,
        double x,
        double y,
        double z,
        float yaw,
        float pitch,
        int gameTypeId,
        boolean invulnerable,
        Optional<OfficialLobbyVitals> vitals
) {
    /**
     * Decoding falls back to false when invulnerable is absent and to Optional.empty when
     * survival_vitals is absent; game_type is limited to 0..3 here and checked again against
     * GameType in the constructor.
     */
    static final Codec<OfficialLobbyRoute> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("player_id").forGetter(OfficialLobbyRoute::playerId),
            Codec.STRING.fieldOf("dimension").forGetter(OfficialLobbyRoute::dimensionId),
            Codec.DOUBLE.fieldOf("x").forGetter(OfficialLobbyRoute::x),
            Codec.DOUBLE.fieldOf("y").forGetter(OfficialLobbyRoute::y),
            Codec.DOUBLE.fieldOf("z").forGetter(OfficialLobbyRoute::z),
            Codec.FLOAT.fieldOf("yaw").forGetter(OfficialLobbyRoute::yaw),
            Codec.FLOAT.fieldOf("pitch").forGetter(OfficialLobbyRoute::pitch),
            ExtraCodecs.intRange(0, 3).fieldOf("game_type").forGetter(OfficialLobbyRoute::gameTypeId),
            Codec.BOOL.optionalFieldOf("invulnerable", false).forGetter(OfficialLobbyRoute::invulnerable),
            OfficialLobbyVitals.CODEC.optionalFieldOf("survival_vitals")
                    .forGetter(OfficialLobbyRoute::vitals)
    ).apply(instance, OfficialLobbyRoute::new));

    /**
     * Builds a route with no vitals snapshot by passing Optional.empty, which satisfies the
     * non-null check on vitals.
     */
    OfficialLobbyRoute(
            UUID playerId,
            String dimensionId,
            double x,
            double y,
            double z,
            float yaw,
            float pitch,
            int gameTypeId,
            boolean invulnerable
    ) {
        this(playerId, dimensionId, x, y, z, yaw, pitch, gameTypeId,
                invulnerable, Optional.empty());
    }

    /**
     * Rejects a null player id, a dimension string that Identifier.tryParse cannot read (for
     * example "minecraft:overworld" passes, "Bad Name" fails), any NaN or infinite coordinate or
     * angle, and unknown game type ids.
     */
    OfficialLobbyRoute {
        Objects.requireNonNull(vitals, "vitals");
        if (playerId == null || Identifier.tryParse(dimensionId) == null) {
            throw new IllegalArgumentException("Invalid official lobby return identity");
        }
        if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)
                || !Float.isFinite(yaw) || !Float.isFinite(pitch)) {
            throw new IllegalArgumentException("Invalid official lobby return coordinates");
        }
        if (!GameType.isValidId(gameTypeId)) {
            throw new IllegalArgumentException("Invalid return game type");
        }
    }

    /**
     * Cannot yield an unknown mode, because the constructor already required GameType.isValidId
     * for gameTypeId.
     */
    GameType gameType() {
        return GameType.byId(gameTypeId);
    }
}
