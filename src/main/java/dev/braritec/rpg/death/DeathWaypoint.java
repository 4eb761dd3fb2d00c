/*
 * Immutable record of one death spot, holding the dimension id string, block position and creation
 * time, with a codec for saving. The constructor rejects an unparseable dimension id or a negative
 * time and stores an immutable position.
 */
package dev.braritec.rpg.death;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

/** One durable death position recoverable with Minecraft's Recovery Compass. */
public record DeathWaypoint(String dimensionId, BlockPos position, long createdAtMillis) {
    public static final Codec<DeathWaypoint> CODEC = RecordCodecBuilder.create(instance ->
            instance.group(
                    Codec.STRING.fieldOf("dimension").forGetter(DeathWaypoint::dimensionId),
                    BlockPos.CODEC.fieldOf("position").forGetter(DeathWaypoint::position),
                    Codec.LONG.fieldOf("created_at_millis").forGetter(DeathWaypoint::createdAtMillis))
                    .apply(instance, DeathWaypoint::new));

    public DeathWaypoint {
        if (Identifier.tryParse(dimensionId) == null || createdAtMillis < 0L) {
            throw new IllegalArgumentException("Invalid death waypoint");
        }
        position = position.immutable();
    }

    /**
     * Path part of the id for display, or the raw string when it does not parse.
     */
    public String dimensionPath() {
        Identifier id = Identifier.tryParse(dimensionId);
        return id == null ? dimensionId : id.getPath();
    }
}
