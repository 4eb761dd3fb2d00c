// Stand-in for Geyser's BoxComponent: a Bedrock box as origin and size in pixels.
package org.geysermc.geyser.api.block.custom.component;

public record BoxComponent(float originX, float originY, float originZ, float sizeX, float sizeY, float sizeZ) {
    public static BoxComponent emptyBox() {
        return new BoxComponent(0, 0, 0, 0, 0, 0);
    }
}
