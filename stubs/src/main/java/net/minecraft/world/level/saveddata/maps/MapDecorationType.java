// Stand-in for Minecraft's net.minecraft.world.level.saveddata.maps.MapDecorationType: one kind of map marker.
package net.minecraft.world.level.saveddata.maps;

import net.minecraft.resources.Identifier;

public record MapDecorationType(Identifier assetId, boolean showOnItemFrame) {
}
