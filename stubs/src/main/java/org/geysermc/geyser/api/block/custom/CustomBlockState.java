// Stand-in for Geyser's CustomBlockState: one state of a custom block.
package org.geysermc.geyser.api.block.custom;

public record CustomBlockState(CustomBlockData block) {
}
