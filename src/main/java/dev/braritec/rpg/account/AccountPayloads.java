/*
 * Defines three custom network payloads: an account request carrying a session, nonce, action and
 * JSON body; a private JSON view; and a public appearance record keyed by player UUID and
 * revision. Each record's compact constructor validates its fields, and each codec reads with the
 * same length caps. As a result, a decoded packet that breaks a rule throws during decode instead
 * of reaching a handler.
 */
package dev.braritec.rpg.account;

import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class AccountPayloads {
    private AccountPayloads() {
    }

    public record Request(String session, String nonce, String action, String json) implements CustomPacketPayload {
        public static final Type<Request> TYPE = new Type<>(Identifier.parse("braritec_rpg:account_request"));

        /**
         * Session and nonce must parse as UUIDs, since UUID.fromString throws otherwise. The
         * action must be one of the thirteen listed names, and json may hold at most 4096
         * characters.
         */
        public Request {
            UUID.fromString(session);
            UUID.fromString(nonce);
            if (!Set.of("refresh", "draft", "confirm", "cancel", "preset_save", "preset_load", "link_create",
                    "link_poll", "link_confirm", "union_create", "union_claim", "union_confirm", "origin_confirm").contains(action)
                    || json.length() > 4096)
                throw new IllegalArgumentException("Invalid account request");
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, Request> CODEC = new StreamCodec<>() {
            public Request decode(RegistryFriendlyByteBuf b) {
                // The read caps mirror the validation. 36 is the length of a canonical UUID
                // string, and 24 bounds every listed action name, so readUtf rejects overlong
                // strings before the constructor runs.
                return new Request(b.readUtf(36), b.readUtf(36), b.readUtf(24), b.readUtf(4096));
            }

            public void encode(RegistryFriendlyByteBuf b, Request p) {
                // The write order must match the read order in decode, or fields would be swapped
                // on the other side.
                b.writeUtf(p.session, 36);
                b.writeUtf(p.nonce, 36);
                b.writeUtf(p.action, 24);
                b.writeUtf(p.json, 4096);
            }
        };

        public Type<Request> type() {
            return TYPE;
        }
    }

    public record PrivateView(String json) implements CustomPacketPayload {
        public static final Type<PrivateView> TYPE = new Type<>(Identifier.parse("braritec_rpg:account_private"));

        public PrivateView {
            // The 32768-character cap is the same limit used by the codec below.
            if (json.length() > 32768)
                throw new IllegalArgumentException("Account view size");
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, PrivateView> CODEC = new StreamCodec<>() {
            public PrivateView decode(RegistryFriendlyByteBuf b) {
                return new PrivateView(b.readUtf(32768));
            }

            public void encode(RegistryFriendlyByteBuf b, PrivateView p) {
                b.writeUtf(p.json, 32768);
            }
        };

        public Type<PrivateView> type() {
            return TYPE;
        }
    }

    public record PublicView(UUID player, long revision, String json) implements CustomPacketPayload {
        public static final Type<PublicView> TYPE = new Type<>(
                Identifier.parse("braritec_rpg:account_appearance"));

        public PublicView {
            Objects.requireNonNull(player);
            if (revision < 0)
                throw new IllegalArgumentException("Appearance revision");
            // The json is validated by parsing it as an Appearance and discarding the result, so
            // malformed appearance data throws here.
            Appearance.parse(json);
        }

        public static final StreamCodec<RegistryFriendlyByteBuf, PublicView> CODEC = new StreamCodec<>() {
            public PublicView decode(RegistryFriendlyByteBuf b) {
                // The revision is a VarLong, so small revisions take only a few bytes on the wire.
                return new PublicView(b.readUUID(), b.readVarLong(), b.readUtf(4096));
            }

            public void encode(RegistryFriendlyByteBuf b, PublicView p) {
                b.writeUUID(p.player);
                b.writeVarLong(p.revision);
                b.writeUtf(p.json, 4096);
            }
        };

        public Type<PublicView> type() {
            return TYPE;
        }
    }
}
