/*
 * The two file helpers the arena, ledgers and journals share. sha gives the lowercase hex SHA-256
 * of a byte array, the digest stored beside documents and compared when they are read back. atomic
 * replaces a file in one step: the bytes go to a temporary file in the same directory, are flushed
 * to disk and then moved over the target, so a reader sees either the old document or the complete
 * new one, never a partial write.
 */
package dev.braritec.rpg.classarena;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class ArenaFiles {

    /** Lowercase hex SHA-256 of the given bytes (64 characters). */
    public static String sha(byte[] bytes) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            // Every Java runtime must provide SHA-256, so this only fires on a broken runtime.
            throw new IllegalStateException("SHA-256 unavailable", e);
        }
    }

    /**
     * Writes the bytes to a temporary file beside the target, forces them to disk and moves the
     * temporary file over the target atomically. On any failure the previous target is left as it
     * was and the temporary file is removed.
     */
    public static void atomic(Path target, byte[] bytes) throws IOException {
        Path absolute = target.toAbsolutePath();
        Path directory = absolute.getParent();
        if (directory == null) throw new IOException("No parent directory for " + target);
        Files.createDirectories(directory);
        // A directory or link at the target is never replaced by a document.
        if (Files.exists(absolute, LinkOption.NOFOLLOW_LINKS)
                && !Files.isRegularFile(absolute, LinkOption.NOFOLLOW_LINKS)) {
            throw new IOException("Destination is not a regular file: " + target);
        }
        Path temporary = Files.createTempFile(directory, "." + absolute.getFileName() + "-", ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE,
                    StandardOpenOption.TRUNCATE_EXISTING)) {
                ByteBuffer buffer = ByteBuffer.wrap(bytes);
                while (buffer.hasRemaining()) channel.write(buffer);
                // Content and metadata reach the disk before the rename makes them visible.
                channel.force(true);
            }
            try {
                Files.move(temporary, absolute, StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING);
            } catch (AtomicMoveNotSupportedException e) {
                // The temporary file is in the target directory, so this only happens on file
                // systems without atomic rename; the target is then never half written.
                throw new IOException("Atomic replace not supported for " + target, e);
            }
        } finally {
            // After a successful move the temporary path is gone and this does nothing.
            Files.deleteIfExists(temporary);
        }
    }

    private ArenaFiles() {
    }
}
