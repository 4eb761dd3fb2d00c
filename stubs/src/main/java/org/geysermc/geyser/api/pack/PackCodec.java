// Stand-in for Geyser's PackCodec: a resource pack's bytes source, known here by its SHA-256.
package org.geysermc.geyser.api.pack;

public class PackCodec {
    private final byte[] sha256;

    public PackCodec(byte[] sha256) {
        this.sha256 = sha256.clone();
    }

    public byte[] sha256() {
        return sha256.clone();
    }
}
