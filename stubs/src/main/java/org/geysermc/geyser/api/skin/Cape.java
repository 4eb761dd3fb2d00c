// Stand-in for Geyser's Cape: a cape texture id, its cape id and its bytes.
package org.geysermc.geyser.api.skin;

public record Cape(String textureUrl, String capeId, byte[] capeData) {
}
