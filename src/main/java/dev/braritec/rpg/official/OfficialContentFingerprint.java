/*
 * The one place that turns content into the lowercase hex SHA-256 digests the official mode
 * compares: single texts, ordered entry lists, files, streams and mod origins. Both sides of the
 * attestation, the server's own startup check and the audit chain use these methods, so the same
 * content always gives the same digest on every machine. hashEntries keeps the order it is given;
 * callers sort first where order must not matter.
 */
package dev.braritec.rpg.official;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

public final class OfficialContentFingerprint {
    private OfficialContentFingerprint() {
    }

    /** Digest of the UTF-8 bytes of the text. */
    public static String sha256Text(String text) {
        if (text == null) throw new IllegalArgumentException("Text is required");
        return hex(digest().digest(text.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Digest of the entries in the given order, each as its UTF-8 bytes followed by a line feed.
     * An entry holding a line break could be confused with two entries, so it is refused, as is a
     * null entry. An empty list gives the digest of no bytes.
     */
    public static String hashEntries(List<String> entries) {
        if (entries == null) throw new IllegalArgumentException("Entries are required");
        MessageDigest digest = digest();
        for (String entry : entries) {
            if (entry == null || entry.indexOf('\n') >= 0 || entry.indexOf('\r') >= 0) {
                throw new IllegalArgumentException("Fingerprint entry is not a single line");
            }
            digest.update(entry.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) '\n');
        }
        return hex(digest.digest());
    }

    /**
     * Digest of a mod origin. A regular file contributes only its content, so renaming a jar does
     * not change the result; a directory contributes every regular file below it by its relative
     * path with forward slashes and its content, in sorted order. Anything else at a path, or an
     * unreadable file, fails the whole digest instead of being skipped.
     */
    public static String hashPaths(List<Path> paths) {
        if (paths == null) throw new IllegalArgumentException("Paths are required");
        List<String> entries = new ArrayList<>();
        for (Path root : paths) {
            if (Files.isRegularFile(root, LinkOption.NOFOLLOW_LINKS)) {
                entries.add("file:" + hashFile(root));
            } else if (Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
                try (Stream<Path> walk = Files.walk(root)) {
                    List<Path> files = walk.filter(path -> Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS))
                            .sorted(Comparator.comparing((Path path) -> root.relativize(path).toString().replace('\\', '/')))
                            .toList();
                    for (Path file : files) {
                        entries.add("dir:" + root.relativize(file).toString().replace('\\', '/')
                                + ":" + hashFile(file));
                    }
                } catch (IOException exception) {
                    throw new UncheckedIOException("Unable to walk fingerprinted origin", exception);
                }
            } else {
                throw new IllegalStateException("Fingerprinted origin is neither a file nor a directory");
            }
        }
        return hashEntries(entries);
    }

    /** Digest of the file content; an unreadable file throws UncheckedIOException. */
    public static String hashFile(Path path) {
        try (InputStream input = Files.newInputStream(path)) {
            return hashStream(input);
        } catch (IOException exception) {
            throw new UncheckedIOException("Unable to fingerprint file", exception);
        }
    }

    /** Digest of everything left in the stream; the caller closes it. */
    public static String hashStream(InputStream input) throws IOException {
        if (input == null) throw new IOException("Stream is required");
        MessageDigest digest = digest();
        byte[] buffer = new byte[64 * 1024];
        int read;
        while ((read = input.read(buffer)) != -1) {
            digest.update(buffer, 0, read);
        }
        return hex(digest.digest());
    }

    private static MessageDigest digest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException impossible) {
            // Every Java runtime must provide SHA-256.
            throw new IllegalStateException("SHA-256 unavailable", impossible);
        }
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
