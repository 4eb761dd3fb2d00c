/*
 * How a mob entered the world, reduced to the groups the MMR rules care about and stored on the
 * mob as its string id. from maps a vanilla spawn reason to a group, with null and unlisted
 * reasons giving UNKNOWN. spawnerLike is true for spawner and trial spawner mobs, which the PvE
 * credit and enemy loot antifarm rules treat apart. The codec decodes an unknown id as UNKNOWN, so
 * a mob saved with a removed group still loads.
 */
package dev.braritec.rpg.mmr;

import com.mojang.serialization.Codec;

import java.util.Arrays;

import net.minecraft.world.entity.EntitySpawnReason;

public enum MmrMobSpawnOrigin {
    NATURAL("natural"),
    STRUCTURE("structure"),
    SPAWNER("spawner"),
    TRIAL_SPAWNER("trial_spawner"),
    SUMMONED("summoned"),
    CONVERSION("conversion"),
    EVENT("event"),
    PLAYER_PLACED("player_placed"),
    UNKNOWN("unknown");

    public static final Codec<MmrMobSpawnOrigin> CODEC = Codec.STRING.xmap(MmrMobSpawnOrigin::byId, MmrMobSpawnOrigin::id);
    private final String id;

    MmrMobSpawnOrigin(String id) {
        this.id = id;
    }

    private String id() {
        return id;
    }

    private static MmrMobSpawnOrigin byId(String id) {
        return Arrays.stream(values()).filter(origin -> origin.id.equals(id)).findFirst().orElse(UNKNOWN);
    }

    public static MmrMobSpawnOrigin from(EntitySpawnReason reason) {
        if (reason == null) {
            return UNKNOWN;
        }
        return switch (reason) {
            case NATURAL, CHUNK_GENERATION -> NATURAL;
            case STRUCTURE -> STRUCTURE;
            case SPAWNER -> SPAWNER;
            case TRIAL_SPAWNER -> TRIAL_SPAWNER;
            case MOB_SUMMONED, JOCKEY, REINFORCEMENT, TRIGGERED -> SUMMONED;
            case CONVERSION -> CONVERSION;
            case EVENT, PATROL -> EVENT;
            // Eggs, buckets, dispensers, breeding and commands are all a player's doing.
            case SPAWN_ITEM_USE, BUCKET, DISPENSER, BREEDING, COMMAND -> PLAYER_PLACED;
            default -> UNKNOWN;
        };
    }

    public boolean spawnerLike() {
        return this == SPAWNER || this == TRIAL_SPAWNER;
    }
}
