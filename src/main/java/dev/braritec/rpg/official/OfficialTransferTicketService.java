/*
 * Issues and checks the one-use tickets that carry a Java player from the primary realm to the
 * quarantine realm. A ticket is "v1.<player>.<issued>.<expires>.<nonce>.<mac>": the player UUID,
 * epoch seconds of issue and expiry, 16 random bytes and an HMAC-SHA256 over everything before the
 * mac. The HMAC key is derived from the operator's transfer secret, which both realms read from
 * their own setting, so only a realm holding that secret can mint a ticket, and a ticket names the
 * one player it was issued to. validateAndConsume checks shape, signature, player and lifetime,
 * then remembers the nonce until expiry, so a ticket is accepted at most once per realm run.
 */
package dev.braritec.rpg.official;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class OfficialTransferTicketService {
    public enum Validation {
        ACCEPT,
        /** Empty, oversized or not in the v1 layout. */
        MALFORMED,
        /** The mac does not match: forged, altered or from another secret. */
        INVALID_SIGNATURE,
        /** Issued to another player. */
        WRONG_PLAYER,
        /** Issued more than the allowed clock skew in the future. */
        NOT_YET_VALID,
        EXPIRED,
        /** Already accepted once. */
        REPLAYED
    }

    private static final String VERSION = "v1";
    /** Covers the 5-second route deadline, the reconnect and the attestation round trip. */
    private static final long LIFETIME_SECONDS = 120L;
    /** Tolerated difference between the clocks of the two realms. */
    private static final long CLOCK_SKEW_SECONDS = 30L;
    private static final int MAX_TICKET_LENGTH = 256;
    /** Bounds the replay memory; tickets expire after two minutes, so this is never reached honestly. */
    private static final int MAX_CONSUMED = 65_536;
    private static final byte[] KEY_LABEL = "forest-official-transfer-ticket-v1".getBytes(StandardCharsets.UTF_8);

    private final SecureRandom random = new SecureRandom();
    private final SecretKeySpec key;
    /** Nonce to expiry second of every ticket accepted so far and not yet expired. */
    private final Map<String, Long> consumed = new HashMap<>();

    /**
     * The secret must hold at least 32 bytes; the service refuses to start otherwise. Only a key
     * derived from it is kept, so the secret bytes can be dropped by the caller.
     */
    public OfficialTransferTicketService(byte[] secret) {
        if (secret == null || secret.length < 32) {
            throw new IllegalArgumentException("The transfer secret must contain at least 32 bytes");
        }
        this.key = new SecretKeySpec(hmac(new SecretKeySpec(secret, "HmacSHA256"), KEY_LABEL), "HmacSHA256");
    }

    /** A fresh ticket for this player, valid for two minutes from now. */
    public String issue(UUID player, Instant now) {
        if (player == null || now == null) throw new IllegalArgumentException("Player and time are required");
        byte[] nonce = new byte[16];
        synchronized (random) {
            random.nextBytes(nonce);
        }
        long issued = now.getEpochSecond();
        String body = VERSION + "." + player + "." + issued + "." + (issued + LIFETIME_SECONDS)
                + "." + HexFormat.of().formatHex(nonce);
        return body + "." + HexFormat.of().formatHex(hmac(key, body.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Checks in this order: layout, signature, player, lifetime, replay. Only ACCEPT consumes the
     * ticket; any other answer leaves nothing behind.
     */
    public synchronized Validation validateAndConsume(UUID player, String ticket, Instant now) {
        if (player == null || now == null || ticket == null || ticket.isEmpty()
                || ticket.length() > MAX_TICKET_LENGTH) {
            return Validation.MALFORMED;
        }
        String[] parts = ticket.split("\\.", -1);
        if (parts.length != 6 || !VERSION.equals(parts[0])
                || !parts[1].matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
                || !parts[2].matches("[0-9]{1,12}") || !parts[3].matches("[0-9]{1,12}")
                || !parts[4].matches("[0-9a-f]{32}") || !parts[5].matches("[0-9a-f]{64}")) {
            return Validation.MALFORMED;
        }
        String body = ticket.substring(0, ticket.lastIndexOf('.'));
        byte[] expected = hmac(key, body.getBytes(StandardCharsets.UTF_8));
        // Constant-time comparison, so the check does not reveal how much of a forged mac matched.
        if (!MessageDigest.isEqual(expected, HexFormat.of().parseHex(parts[5]))) {
            return Validation.INVALID_SIGNATURE;
        }
        UUID owner;
        try {
            owner = UUID.fromString(parts[1]);
        } catch (IllegalArgumentException malformed) {
            return Validation.MALFORMED;
        }
        if (!owner.equals(player)) return Validation.WRONG_PLAYER;
        long issued = Long.parseLong(parts[2]);
        long expires = Long.parseLong(parts[3]);
        long at = now.getEpochSecond();
        // A signed ticket always has this lifetime; anything else was not issued by this code.
        if (expires - issued != LIFETIME_SECONDS) return Validation.MALFORMED;
        if (issued > at + CLOCK_SKEW_SECONDS) return Validation.NOT_YET_VALID;
        if (at > expires + CLOCK_SKEW_SECONDS) return Validation.EXPIRED;
        prune(at);
        if (consumed.containsKey(parts[4])) return Validation.REPLAYED;
        // A full replay memory refuses new tickets rather than forgetting a live one.
        if (consumed.size() >= MAX_CONSUMED) return Validation.REPLAYED;
        consumed.put(parts[4], expires + CLOCK_SKEW_SECONDS);
        return Validation.ACCEPT;
    }

    private void prune(long at) {
        for (Iterator<Long> iterator = consumed.values().iterator(); iterator.hasNext(); ) {
            if (iterator.next() < at) iterator.remove();
        }
    }

    private static byte[] hmac(SecretKeySpec key, byte[] data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(key);
            return mac.doFinal(data);
        } catch (GeneralSecurityException impossible) {
            // Every Java runtime must provide HmacSHA256.
            throw new IllegalStateException("HmacSHA256 unavailable", impossible);
        }
    }
}
