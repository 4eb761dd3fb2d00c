/*
 * Defines the two custom network payloads for creation traffic: a Request carrying a request id, a
 * ticket, a short lowercase action name and a JSON body, and a Reply carrying a request UUID with
 * a JSON answer. Each record's StreamCodec writes and reads its fields in declaration order. The
 * compact constructors reject nulls and oversized bodies, and since decode builds records through
 * them, malformed incoming data also fails with IllegalArgumentException.
 */
package dev.braritec.rpg.building.community;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Only a holder for the two records; the private constructor stops instantiation.
 */
public final class CreationPayload {
    public record Request(UUID request, UUID ticket, String action, String json) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(Identifier.parse("braritec_rpg:creation_request"));
        // A single request frame carries at most 24000 bytes of JSON; larger imports are split into frames.
        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = new StreamCodec<>() {
            @Override public Request decode(RegistryFriendlyByteBuf buffer) {
                // readUtf's bound counts characters, so the byte check below is what holds a frame
                // to 24000 UTF-8 bytes: 13000 two-byte characters pass readUtf(24000) but make
                // 26000 bytes and are rejected.
                Request value = new Request(buffer.readUUID(), buffer.readUUID(), buffer.readUtf(16), buffer.readUtf(24000));
                if (value.json.getBytes(StandardCharsets.UTF_8).length > 24000) throw new IllegalArgumentException("Use bounded import frames");
                return value;
            }

            @Override public void encode(RegistryFriendlyByteBuf buffer, Request value) {
                // Checked before any field is written, so an oversized body throws without leaving
                // a partial frame in the buffer.
                if (value.json.getBytes(StandardCharsets.UTF_8).length > 24000) throw new IllegalArgumentException("Use bounded import frames");
                buffer.writeUUID(value.request);
                buffer.writeUUID(value.ticket);
                buffer.writeUtf(value.action, 16);
                buffer.writeUtf(value.json, 24000);
            }
        };

        public Request {
            // Action must be 1 to 16 characters from a-z and underscore; because decode also goes
            // through here, an incoming "Place" is rejected after reading.
            if (request == null || ticket == null || action == null || !action.matches("[a-z_]{1,16}") || json == null || json.length() > 280000) throw new IllegalArgumentException("request_bounds");
        }

        @Override public Type<Request> type() { return TYPE; }
    }

    public record Reply(UUID request, String json) implements CustomPacketPayload {
        public static final Type<Reply> TYPE = new Type<>(Identifier.parse("braritec_rpg:creation_reply"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Reply> CODEC = new StreamCodec<>() {
            // A reply is not split into frames; the whole body travels in one payload bounded at
            // 280000 characters, the same bound the constructor enforces.
            @Override public Reply decode(RegistryFriendlyByteBuf buffer) { return new Reply(buffer.readUUID(), buffer.readUtf(280000)); }
            @Override public void encode(RegistryFriendlyByteBuf buffer, Reply value) { buffer.writeUUID(value.request); buffer.writeUtf(value.json, 280000); }
        };

        public Reply {
            if (request == null || json == null || json.length() > 280000) throw new IllegalArgumentException("reply_bounds");
        }

        @Override public Type<Reply> type() { return TYPE; }
    }

    private CreationPayload() {
    }
}
