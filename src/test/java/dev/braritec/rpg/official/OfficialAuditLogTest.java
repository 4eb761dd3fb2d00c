/*
 * Checks the hash-chained official audit log: records chain across reopening, reserved fields are
 * refused, and an edited record stops the log from opening.
 */
package dev.braritec.rpg.official;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class OfficialAuditLogTest {
    @Test
    void recordsChainAcrossReopeningAndReservedFieldsAreRefused() throws Exception {
        Path dir = Files.createTempDirectory("audit");
        // append returns the new record's hash, which the next record must carry as its
        // previousHash.
        String first = new OfficialAuditLog(dir, "main").append("join", Map.of("player", "a"));
        // A new log on the same directory and name continues the existing file, so its first
        // append links to the record written before reopening.
        OfficialAuditLog reopened = new OfficialAuditLog(dir, "main");
        reopened.append("leave", Map.of("player", "a"));
        assertTrue(Files.readAllLines(dir.resolve("official-main.jsonl")).get(1).contains("\"previousHash\":\"" + first + "\""));
        // "hash" is a field the log writes itself, so passing it as data is refused.
        assertThrows(IllegalArgumentException.class, () -> reopened.append("x", Map.of("hash", "0")));
        // The refused append wrote nothing, leaving two lines.
        assertEquals(2, Files.readAllLines(dir.resolve("official-main.jsonl")).size());
    }

    @Test
    void editedRecordIsDetectedOnOpen() throws Exception {
        Path dir = Files.createTempDirectory("audit");
        new OfficialAuditLog(dir, "main").append("join", Map.of("player", "a"));
        Path file = dir.resolve("official-main.jsonl");
        // The player value is changed in the file without recomputing the record's hash.
        Files.writeString(file, Files.readString(file).replace("\"player\":\"a\"", "\"player\":\"b\""));
        // Opening the log recomputes each record's hash, and the edited record fails with an
        // exception.
        assertThrows(IllegalStateException.class, () -> new OfficialAuditLog(dir, "main"));
    }
}
