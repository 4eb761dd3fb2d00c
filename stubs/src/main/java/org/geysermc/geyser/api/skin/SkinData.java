// Stand-in for Geyser's SkinData: a skin with its cape and geometry.
package org.geysermc.geyser.api.skin;

public record SkinData(Skin skin, Cape cape, SkinGeometry geometry) {
}
