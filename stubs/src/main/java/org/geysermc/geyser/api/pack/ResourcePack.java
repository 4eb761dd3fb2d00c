// Stand-in for Geyser's ResourcePack: a pack offered to Bedrock clients, with its codec.
package org.geysermc.geyser.api.pack;

public class ResourcePack {
    private final PackCodec codec;

    public ResourcePack(PackCodec codec) {
        this.codec = codec;
    }

    public PackCodec codec() {
        return codec;
    }
}
