/*
 * Checks the digests the official mode compares: entry lists keep their order and refuse
 * multi-line entries, and a mod origin file hashes by content only, not by name.
 */
package dev.braritec.rpg.official;

import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class OfficialContentFingerprintTest {
    @Test
    void entriesKeepOrderAndRefuseLineBreaks() {
        // hashEntries equals the SHA-256 of the entries each followed by a newline, so ["a", "b"]
        // hashes as "a\nb\n".
        assertEquals(OfficialContentFingerprint.sha256Text("a\nb\n"), OfficialContentFingerprint.hashEntries(List.of("a", "b")));
        assertNotEquals(OfficialContentFingerprint.hashEntries(List.of("a", "b")), OfficialContentFingerprint.hashEntries(List.of("b", "a")));
        // An empty list still yields a fixed digest rather than failing.
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", OfficialContentFingerprint.hashEntries(List.of()));
        // Under that format, ["a\nb"] would hash the same as ["a", "b"], so an entry containing a
        // line break is refused.
        assertThrows(IllegalArgumentException.class, () -> OfficialContentFingerprint.hashEntries(List.of("a\nb")));
    }

    @Test
    void originFilesHashByContentNotName() throws Exception {
        Path dir = Files.createTempDirectory("origin");
        Path first = Files.writeString(dir.resolve("mod-a.jar"), "same");
        Path second = Files.writeString(dir.resolve("mod-b.jar"), "same");
        // Two files named differently but holding the same bytes must hash the same.
        assertEquals(OfficialContentFingerprint.hashPaths(List.of(first)), OfficialContentFingerprint.hashPaths(List.of(second)));
        assertEquals(OfficialContentFingerprint.sha256Text("same"), OfficialContentFingerprint.hashFile(first));
        // A path that does not exist fails with an exception rather than being skipped.
        assertThrows(IllegalStateException.class, () -> OfficialContentFingerprint.hashPaths(List.of(dir.resolve("missing"))));
    }
}
