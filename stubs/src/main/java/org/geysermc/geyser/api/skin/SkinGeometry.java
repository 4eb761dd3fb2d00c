// Stand-in for Geyser's SkinGeometry: a geometry name and its JSON; SLIM and WIDE are the two standard player models.
package org.geysermc.geyser.api.skin;

public record SkinGeometry(String geometryName, String geometryData) {
    public static final SkinGeometry WIDE = new SkinGeometry("geometry.humanoid.custom", "");
    public static final SkinGeometry SLIM = new SkinGeometry("geometry.humanoid.customSlim", "");
}
