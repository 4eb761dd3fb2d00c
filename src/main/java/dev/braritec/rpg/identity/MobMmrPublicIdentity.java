/*
 * Client-visible proper name of a mob, holding only a schema version and the name, synced over the
 * network.
 */
package dev.braritec.rpg.identity;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public record MobMmrPublicIdentity(int schemaVersion, String generatedName) {
    public static final int CURRENT_SCHEMA_VERSION = 1;

    /**
     * The string codec caps names at the 64-char limit, and decoding still runs the constructor,
     * so a wrong version or a bad name fails there.
     */
    public static final StreamCodec<ByteBuf, MobMmrPublicIdentity> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT,
            MobMmrPublicIdentity::schemaVersion,
            ByteBufCodecs.stringUtf8(MobMmrIdentity.MAXIMUM_NAME_LENGTH),
            MobMmrPublicIdentity::generatedName,
            MobMmrPublicIdentity::new
    );

    public MobMmrPublicIdentity {
        if (schemaVersion < CURRENT_SCHEMA_VERSION || schemaVersion > CURRENT_SCHEMA_VERSION
                || !MobMmrIdentity.validName(generatedName)) {
            throw new IllegalArgumentException("Invalid public mob MMR identity");
        }
    }

    /**
     * Copies only the name, leaving the seed and MMR out of what clients receive.
     */
    public static MobMmrPublicIdentity from(MobMmrIdentity identity) {
        if (identity == null) {
            throw new IllegalArgumentException("Private mob identity cannot be null");
        }
        return new MobMmrPublicIdentity(CURRENT_SCHEMA_VERSION, identity.generatedName());
    }
}
