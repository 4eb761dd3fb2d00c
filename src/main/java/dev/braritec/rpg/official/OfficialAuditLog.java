/*
 * Keeps one hash-chained JSON-lines audit file per realm. The constructor replays any existing
 * file through loadAndVerifyExistingChain, which checks every link and recomputes every hash, then
 * uses the last hash as the link for new records. append builds a record with json and escape and
 * hashes it before the hash field is added. It writes the line and only then moves previousHash
 * forward. append is synchronized, so records from concurrent callers never interleave or share a
 * predecessor.
 */
package dev.braritec.rpg.official;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Append-only JSON-lines log; each record's hash covers its body, which holds the previous record's hash. */
public final class OfficialAuditLog {
    /**
     * Matches the trailing hash field that append adds. Its start index marks where the hashed
     * body ends.
     */
    private static final Pattern HASH_SUFFIX = Pattern.compile(",\\\"hash\\\":\\\"([0-9a-f]{64})\\\"}$");
    /**
     * Finds the first previousHash field. append always writes it ahead of caller fields, and
     * quotes inside values are escaped, so a value can never produce this match.
     */
    private static final Pattern PREVIOUS = Pattern.compile("\\\"previousHash\\\":\\\"([0-9a-f]{64})\\\"");
    /**
     * Keys that append writes itself. Rejecting them from callers stops a field from replacing the
     * timestamp, the event or the chain link.
     */
    private static final Set<String> RESERVED = Set.of("time", "event", "previousHash", "hash");
    private final Path file;
    /**
     * Genesis link of 64 zeros. The verifier starts from the same value, so the first record must
     * link to it.
     */
    private String previousHash = "0".repeat(64);

    public OfficialAuditLog(Path directory, String realm) {
        try {
            Files.createDirectories(directory);
            // realm is put into the file name unchanged, giving each realm its own chain.
            this.file = directory.resolve("official-" + realm + ".jsonl");
            // A broken chain throws IllegalStateException, which the catch below does not handle,
            // so construction fails on a file that does not verify.
            loadAndVerifyExistingChain();
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to create official audit directory", exception);
        }
    }

    /**
     * Returns the new record's hash. Example: with fields {player: a} the body is
     * {"time":…,"event":…,"previousHash":…,"player":"a"}. The written line is that body with
     * ,"hash":"…" inserted before the closing brace.
     */
    public synchronized String append(String event, Map<String, ?> fields) {
        Map<String, Object> safe = new LinkedHashMap<>();
        safe.put("time", Instant.now().toString());
        safe.put("event", event);
        safe.put("previousHash", previousHash);
        if (fields != null) {
            for (Map.Entry<String, ?> entry : fields.entrySet()) {
                if (RESERVED.contains(entry.getKey())) {
                    throw new IllegalArgumentException("Reserved audit field: " + entry.getKey());
                }
                safe.put(entry.getKey(), entry.getValue());
            }
        }
        String body = json(safe);
        String hash = OfficialContentFingerprint.sha256Text(body);
        // The closing brace is dropped and added back after the hash. This lets the verifier cut
        // at the hash suffix, add "}" and get exactly the text that was hashed.
        String line = body.substring(0, body.length() - 1) + ",\"hash\":\"" + hash + "\"}\n";
        try {
            Files.writeString(
                file,
                line,
                StandardCharsets.UTF_8,
                StandardOpenOption.CREATE,
                StandardOpenOption.APPEND
            );
        } catch (IOException exception) {
            throw new IllegalStateException("Unable to append official audit event", exception);
        }
        // Moved forward only after the write succeeds, so a failed append leaves the chain
        // pointing at the last record on disk.
        previousHash = hash;
        return hash;
    }

    private void loadAndVerifyExistingChain() throws IOException {
        // With no file yet, previousHash keeps the genesis value.
        if (!Files.isRegularFile(file)) return;
        String expectedPrevious = "0".repeat(64);
        try (BufferedReader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isBlank()) continue;
                Matcher hashMatch = HASH_SUFFIX.matcher(line);
                Matcher previousMatch = PREVIOUS.matcher(line);
                // Each record needs a hash suffix and a previousHash equal to the hash of the line
                // before it. Reordered, removed or inserted lines therefore fail here.
                if (!hashMatch.find() || !previousMatch.find()
                    || !expectedPrevious.equals(previousMatch.group(1))) {
                    throw new IllegalStateException("Official audit chain structure is invalid");
                }
                // Rebuilds the exact hashed body by cutting off the hash field and restoring the
                // closing brace, the reverse of append.
                String body = line.substring(0, hashMatch.start()) + "}";
                String recordedHash = hashMatch.group(1);
                if (!recordedHash.equals(OfficialContentFingerprint.sha256Text(body))) {
                    throw new IllegalStateException("Official audit chain hash is invalid");
                }
                expectedPrevious = recordedHash;
            }
        }
        previousHash = expectedPrevious;
    }

    private static String json(Map<String, ?> values) {
        StringBuilder out = new StringBuilder("{");
        boolean first = true;
        for (Map.Entry<String, ?> entry : values.entrySet()) {
            if (!first) out.append(',');
            first = false;
            out.append('"').append(escape(entry.getKey())).append("\":");
            Object value = entry.getValue();
            // Numbers and booleans are written bare. Anything else, including null, goes through
            // String.valueOf and is quoted, so null becomes the string "null".
            if (value instanceof Number || value instanceof Boolean) out.append(value);
            else out.append('"').append(escape(String.valueOf(value))).append('"');
        }
        return out.append('}').toString();
    }

    private static String escape(String value) {
        StringBuilder escaped = new StringBuilder(value.length() + 16);
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            switch (character) {
                case '"' -> escaped.append("\\\"");
                case '\\' -> escaped.append("\\\\");
                case '\b' -> escaped.append("\\b");
                case '\f' -> escaped.append("\\f");
                case '\n' -> escaped.append("\\n");
                case '\r' -> escaped.append("\\r");
                case '\t' -> escaped.append("\\t");
                default -> {
                    if (character < 0x20) {
                        escaped.append("\\u00")
                            .append(hex(character >>> 4))
                            .append(hex(character));
                    } else if (Character.isHighSurrogate(character)) {
                        if (index + 1 < value.length() && Character.isLowSurrogate(value.charAt(index + 1))) {
                            // A valid surrogate pair is copied as is, and the pre-increment skips
                            // the low half on the next pass.
                            escaped.append(character).append(value.charAt(++index));
                        } else {
                            escaped.append("\\ufffd");
                        }
                    } else if (Character.isLowSurrogate(character)) {
                        escaped.append("\\ufffd");
                    } else {
                        escaped.append(character);
                    }
                }
            }
        }
        return escaped.toString();
    }

    private static char hex(int value) {
        // Masks to the low four bits, so callers can pass a whole char or a shifted value.
        return "0123456789abcdef".charAt(value & 0x0f);
    }
}
