// Stand-in for Geyser's JavaBoundingBox: a Java collision box as centre and size in blocks.
package org.geysermc.geyser.api.block.custom.nonvanilla;

public record JavaBoundingBox(double middleX, double middleY, double middleZ, double sizeX, double sizeY, double sizeZ) {
}
