// Stand-in for Geyser's Skin: a skin texture id and its RGBA bytes.
package org.geysermc.geyser.api.skin;

public record Skin(String textureUrl, byte[] skinData) {
}
