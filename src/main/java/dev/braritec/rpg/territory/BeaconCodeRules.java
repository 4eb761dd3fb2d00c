/*
 * Validates and hashes four-digit code-lock codes. hash salts SHA-256 with the 16 bytes of the
 * claim UUID, so the same code gives different hashes for different claims. matches recomputes
 * that hash and compares it against a stored 64-character hex string in constant time. The class
 * also holds the attempt limit and block length that BeaconCodeAttempt enforces.
 */
package dev.braritec.rpg.territory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Objects;
import java.util.UUID;

/** Rules for the four-digit beacon CODE LOCK. */
public final class BeaconCodeRules {
    public static final int CODE_LENGTH = 4;
    public static final int MAX_FAILED_ATTEMPTS = 3;
    /**
     * Thirty minutes: 30 × 60 × 1,000 = 1,800,000 ms.
     */
    public static final long BLOCK_MILLIS = 30L * 60L * 1_000L;

    private static final HexFormat HEX = HexFormat.of();

    private BeaconCodeRules() {
    }

    public static boolean validCode(String code) {
        if (code == null || code.length() != CODE_LENGTH) {
            return false;
        }
        for (int index = 0; index < code.length(); index++) {
            char character = code.charAt(index);
            // Only ASCII '0' to '9' pass, so other Unicode digits are rejected.
            if (character < '0' || character > '9') {
                return false;
            }
        }
        return true;
    }

    public static String hash(UUID claimId, String code) {
        Objects.requireNonNull(claimId, "claimId");
        if (!validCode(code)) {
            throw new IllegalArgumentException("CODE LOCK must contain exactly four digits");
        }
        var digest = sha256();
        // The most significant bits, then the least significant bits, written big-endian, form the
        // 16-byte salt placed before the code bytes.
        var salt = ByteBuffer.allocate(16);
        salt.putLong(claimId.getMostSignificantBits());
        salt.putLong(claimId.getLeastSignificantBits());
        digest.update(salt.array());
        digest.update(code.getBytes(StandardCharsets.US_ASCII));
        return HEX.formatHex(digest.digest());
    }

    static boolean matches(UUID claimId, String code, String expectedHash) {
        // Invalid input returns false instead of letting hash throw, and a malformed stored hash
        // never matches.
        if (!validCode(code) || !validHash(expectedHash)) {
            return false;
        }
        var expected = HEX.parseHex(expectedHash);
        var actual = HEX.parseHex(hash(claimId, code));
        // MessageDigest.isEqual does not stop at the first differing byte.
        return MessageDigest.isEqual(expected, actual);
    }

    static boolean validHash(String hash) {
        // 64 hex characters is the length of a 32-byte SHA-256 digest, and parseHex rejects any
        // non-hex character.
        if (hash == null || hash.length() != 64) {
            return false;
        }
        try {
            HEX.parseHex(hash);
            return true;
        } catch (IllegalArgumentException ignored) {
            return false;
        }
    }

    private static MessageDigest sha256() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            throw new IllegalStateException("SHA-256 is unavailable", impossible);
        }
    }
}
