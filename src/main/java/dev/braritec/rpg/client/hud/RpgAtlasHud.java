/*
 * Draws the map page selected in an off-hand cartographer's atlas as a framed minimap in the
 * top-left corner. extract() and occupiedBottom() run the same chain of checks, so other HUD
 * elements can ask how far down the minimap reaches and get 0 exactly when nothing is drawn. A
 * page is shown only when it carries a map id whose saved data is loaded and belongs to the
 * player's current dimension.
 */
package dev.braritec.rpg.client.hud;

import dev.braritec.rpg.navigation.AtlasContents;
import dev.braritec.rpg.navigation.NavigationItems;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/**
 * HUD copy of the selected map page of the cartographer's atlas held in the off-hand.
 */
public final class RpgAtlasHud {
	private static final Identifier HUD_ID = Identifier.fromNamespaceAndPath("braritec_rpg", "equipped_atlas");
	private static final int MAP_SIZE = 64;
	private static final int BORDER = 3;
	private static final int X = 8;
	private static final int Y = 8;
	private static final Identifier FRAME = Identifier.fromNamespaceAndPath("braritec_rpg", "textures/gui/hud/atlas_frame.png");

	private RpgAtlasHud() {
	}

	public static void initialize() {
		HudElementRegistry.attachElementBefore(VanillaHudElements.CHAT, HUD_ID,
				(graphics, deltaTracker) -> extract(graphics));
	}

	/** Returns the bottom edge of the HUD atlas, or 0 when it is not drawn. */
	public static int occupiedBottom() {
		Minecraft client = Minecraft.getInstance();
		if (client.player == null || client.level == null || client.gui.screen() != null || client.gui.hud.isHidden()) {
			return 0;
		}
		ItemStack atlas = client.player.getOffhandItem();
		if (!atlas.is(NavigationItems.CARTOGRAPHERS_ATLAS)) {
			return 0;
		}
		MapId mapId = AtlasContents.selectedPage(atlas).get(DataComponents.MAP_ID);
		if (mapId == null) {
			return 0;
		}
		MapItemSavedData data = MapItem.getSavedData(mapId, client.level);
		// The bottom edge is Y plus the bordered square plus one pixel of frame: 8 + 64 + 3 * 2 +
		// 1 = 79.
		return data != null && data.dimension.equals(client.level.dimension()) ? Y + MAP_SIZE + BORDER * 2 + 1 : 0;
	}

	private static void extract(GuiGraphicsExtractor graphics) {
		Minecraft minecraft = Minecraft.getInstance();
		if (minecraft.player == null || minecraft.level == null || minecraft.gui.screen() != null || minecraft.gui.hud.isHidden()) {
			return;
		}
		ItemStack atlas = minecraft.player.getOffhandItem();
		if (!atlas.is(NavigationItems.CARTOGRAPHERS_ATLAS)) {
			return;
		}
		ItemStack page = AtlasContents.selectedPage(atlas);
		MapId mapId = page.get(DataComponents.MAP_ID);
		if (mapId == null) {
			return;
		}
		MapItemSavedData data = MapItem.getSavedData(mapId, minecraft.level);
		if (data == null || !data.dimension.equals(minecraft.level.dimension())) {
			return;
		}
		MapRenderState state = new MapRenderState();
		minecraft.getMapRenderer().extractRenderState(mapId, data, state);

		// The parchment square is 70 pixels wide: the 64-pixel map plus a 3-pixel border on each
		// side.
		int outer = MAP_SIZE + BORDER * 2;
		graphics.fill(X, Y, X + outer, Y + outer, 0xFFE2D3A3);
		// The scissor clips map drawing to the inner 64-pixel square so nothing spills onto the
		// border.
		graphics.enableScissor(X + BORDER, Y + BORDER, X + outer - BORDER, Y + outer - BORDER);
		graphics.pose().pushMatrix();
		graphics.pose().translate(X + BORDER, Y + BORDER);
		// Halving the scale fits the 128-pixel map into the 64-pixel square, and the push/pop pair
		// keeps this transform out of later HUD drawing.
		graphics.pose().scale(0.5F, 0.5F);
		graphics.map(state);
		graphics.pose().popMatrix();
		graphics.disableScissor();
		// The frame texture is stretched one pixel past the parchment on every side and drawn
		// last, so it covers the map's edges.
		graphics.blit(FRAME, X - 1, Y - 1, X + outer + 1, Y + outer + 1, 0.0F, 1.0F, 0.0F, 1.0F);
	}
}
