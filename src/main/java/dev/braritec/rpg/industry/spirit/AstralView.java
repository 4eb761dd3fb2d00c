/*
 * Packet payload for one camera frame. It carries the lease id, the dimension id, the camera
 * position, the point the camera faces, the node index and the remaining ticks. The constructor
 * validates on the server and again during client decode, so a malformed packet throws while being
 * read.
 */
package dev.braritec.rpg.industry.spirit;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.phys.Vec3;

public record AstralView(UUID lease, String dimension, Vec3 position, Vec3 facing,
        int node, int remaining, boolean active) implements CustomPacketPayload {
    public static final Type<AstralView> TYPE = new Type<>(
            Identifier.parse("braritec_rpg:astral_view"));

    public AstralView {
        Objects.requireNonNull(lease);
        // Throws on a dimension string that is not a valid identifier.
        Identifier.parse(dimension);
        // The camera must be within 16 blocks of the point it faces (256 squared), with node
        // between 0 and 2 and remaining between 0 and 400.
        if (!finite(position) || !finite(facing) || position.distanceToSqr(facing) > 256.0
                || node < 0 || node > 2 || remaining < 0 || remaining > 400) {
            throw new IllegalArgumentException("Prepared astral camera bounds");
        }
    }

    private static boolean finite(Vec3 v) {
        // Rejects NaN and infinite values, horizontal values beyond 30,000,000, and heights beyond
        // 4096 either way.
        return v != null && Double.isFinite(v.x) && Double.isFinite(v.y)
                && Double.isFinite(v.z) && Math.abs(v.x) <= 30_000_000
                && Math.abs(v.z) <= 30_000_000 && Math.abs(v.y) <= 4_096.0;
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, AstralView> CODEC = new StreamCodec<>() {
        public AstralView decode(RegistryFriendlyByteBuf b) {
            // Fields are read in exactly the order encode writes them, and the dimension string is
            // capped at 160 characters both ways.
            return new AstralView(b.readUUID(), b.readUtf(160), new Vec3(b.readDouble(),
                    b.readDouble(), b.readDouble()), new Vec3(b.readDouble(), b.readDouble(),
                            b.readDouble()), b.readVarInt(), b.readVarInt(), b.readBoolean());
        }

        public void encode(RegistryFriendlyByteBuf b, AstralView v) {
            b.writeUUID(v.lease());
            b.writeUtf(v.dimension(), 160);
            b.writeDouble(v.position.x);
            b.writeDouble(v.position.y);
            b.writeDouble(v.position.z);
            b.writeDouble(v.facing.x);
            b.writeDouble(v.facing.y);
            b.writeDouble(v.facing.z);
            b.writeVarInt(v.node);
            b.writeVarInt(v.remaining);
            b.writeBoolean(v.active);
        }
    };

    @Override
    public Type<AstralView> type() {
        return TYPE;
    }
}
