/*
 * Shows the maps stored in an atlas item that the player holds, laid out as a tiled sheet around
 * one chosen anchor page. Each frame, extractRenderState re-reads the atlas from the player's
 * hands and resolves the anchor page's map data. It then asks AtlasSheetLayout which pages connect
 * to the anchor and draws them on a grid scaled by the zoom factor. Buttons, keys and the scroll
 * wheel change anchorIndex and zoom, and refreshButtons keeps button activity in step with them.
 * The fieldwork view adds buttons, page overlays, tooltips and click handling, and gets begin each
 * frame before page and tooltip.
 */
package dev.braritec.rpg.client.navigation;

import dev.braritec.rpg.client.ui.VanillaPanels;
import dev.braritec.rpg.navigation.AtlasContents;
import dev.braritec.rpg.navigation.AtlasPageGeometry;
import dev.braritec.rpg.navigation.AtlasSheetLayout;
import dev.braritec.rpg.navigation.AtlasViewport;
import dev.braritec.rpg.navigation.NavigationItems;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.state.MapRenderState;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.level.saveddata.maps.MapId;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class RpgAtlasScreen extends Screen {

    /**
     * TOP, BOTTOM and SIDE are pixel margins kept clear of map tiles for the title row, the status
     * line and button row, and the frame edges.
     */
    private static final int TOP = 56;
    private static final int BOTTOM = 38;
    private static final int SIDE = 12;
    /**
     * Width of a map texture; renderSheet divides the tile size by it to scale a map onto its
     * tile.
     */
    private static final int MAP_PIXELS = 128;

    private final InteractionHand hand;
    private final AtlasFieldworkView fieldwork = new AtlasFieldworkView();
    /**
     * Can fall out of range when pages leave the atlas, so every render clamps it against the
     * current page count.
     */
    private int anchorIndex;
    /**
     * changeZoom keeps this between 0.5 and 2.5 in steps of 0.25, and every page change resets it
     * to 1.
     */
    private float zoom = 1.0F;
    private Button previous;
    private Button next;
    private Button zoomOut;
    private Button zoomIn;
    /**
     * Holds the last status drawn, whether empty, synchronizing or the full status, so narration
     * can read it back.
     */
    private Component observedStatus = Component.empty();

    RpgAtlasScreen(InteractionHand hand) {
        super(Component.translatable("atlas_screen.braritec_rpg.title"));
        this.hand = hand;
    }

    @Override
    protected void init() {
        // Fieldwork buttons get a supplier rather than a stack, so they act on whichever atlas is
        // held when pressed.
        for (var button : fieldwork.buttons(width, this::currentAtlas)) addRenderableWidget(button);
        // The button row sits 26 pixels above the bottom edge, but never above y 4 on a very short
        // screen.
        int y = Math.max(4, height - 26);
        previous = addRenderableWidget(Button.builder(Component.literal("<"), button -> changePage(-1))
                .bounds(Math.max(4, width / 2 - 122), y, 34, 20).build());
        zoomOut = addRenderableWidget(Button.builder(Component.literal("−"), button -> changeZoom(-0.25F))
                .bounds(Math.max(4, width / 2 - 82), y, 34, 20).build());
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> onClose())
                .bounds(Math.max(4, width / 2 - 42), y, 84, 20).build());
        zoomIn = addRenderableWidget(Button.builder(Component.literal("+"), button -> changeZoom(0.25F))
                .bounds(Math.max(4, width / 2 + 48), y, 34, 20).build());
        next = addRenderableWidget(Button.builder(Component.literal(">"), button -> changePage(1))
                .bounds(Math.max(4, width / 2 + 88), y, 34, 20).build());
        previous.setTooltip(Tooltip.create(Component.translatable("paths.braritec_rpg.atlas.previous")));
        next.setTooltip(Tooltip.create(Component.translatable("paths.braritec_rpg.atlas.next")));
        zoomOut.setTooltip(Tooltip.create(Component.translatable("paths.braritec_rpg.atlas.zoom_out")));
        zoomIn.setTooltip(Tooltip.create(Component.translatable("paths.braritec_rpg.atlas.zoom_in")));
        // Runs only after all four buttons exist, because refreshButtons does nothing while
        // previous is still null.
        refreshButtons();
    }

    @Override
    public void tick() {
        // Closes as soon as no atlas is found in either hand; otherwise button states follow
        // page-count changes.
        if (currentAtlas().isEmpty()) onClose();
        else refreshButtons();
    }

    // GLFW key codes: P/K previous page, O/N next page, minus/V zoom out, period/W zoom in.
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 80 || event.key() == 75) { changePage(-1); return true; }
        if (event.key() == 79 || event.key() == 78) { changePage(1); return true; }
        if (event.key() == 45 || event.key() == 86) { changeZoom(-0.25F); return true; }
        if (event.key() == 46 || event.key() == 87) { changeZoom(0.25F); return true; }
        return super.keyPressed(event);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double horizontal, double vertical) {
        if (vertical != 0) {
            // Only the sign of the scroll counts, so a large scroll still moves just one zoom
            // step.
            changeZoom(vertical > 0 ? 0.25F : -0.25F);
            return true;
        }
        return super.mouseScrolled(x, y, horizontal, vertical);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Normal widgets get the click first; the fieldwork view only sees clicks that no widget
        // consumed.
        return super.mouseClicked(event, doubleClick) || fieldwork.click(event);
    }

    @Override
    public boolean isPauseScreen() { return false; }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        extractTransparentBackground(graphics);
        VanillaPanels.panel(graphics, 0, 0, width, height);
        graphics.fill(5, TOP - 2, width - 5, height - BOTTOM + 5, 0xFFE8DDB5);
        graphics.horizontalLine(8, Math.max(8, width - 9), 24, 0xFFB89A58);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        ItemStack atlas = currentAtlas();
        // Called before any early return, so fieldwork state is reset even on frames that draw no
        // sheet.
        fieldwork.begin(atlas, height);
        var pages = AtlasContents.pages(atlas);
        if (pages.isEmpty()) {
            observedStatus = Component.translatable("atlas_screen.braritec_rpg.empty");
            VanillaPanels.centered(graphics, font, title, width / 2, 9, 0xFF303030);
            VanillaPanels.centered(graphics, font, Component.translatable("atlas_screen.braritec_rpg.empty"), width / 2, height / 2 - 5, 0xFF505050);
            return;
        }
        // Example: anchorIndex 4 with a five-page atlas that shrinks to three pages becomes 2
        // here.
        anchorIndex = Math.clamp(anchorIndex, 0, pages.size() - 1);
        String counter = (anchorIndex + 1) + "/" + pages.size();
        VanillaPanels.centered(graphics, font, title, width / 2, 7, 0xFF303030);
        graphics.text(font, counter, Math.max(8, width - 8 - font.width(counter)), 7, 0xFF493819, false);
        var anchorResolved = resolve(pages.get(anchorIndex), anchorIndex);
        // Null means no level, no map id on the page, or map data not yet known on the client.
        if (anchorResolved == null) {
            observedStatus = Component.translatable("atlas_screen.braritec_rpg.synchronizing");
            VanillaPanels.centered(graphics, font, Component.translatable("atlas_screen.braritec_rpg.synchronizing"), width / 2, height / 2 - 5, 0xFF505050);
            return;
        }
        var connected = connectedSheet(pages, anchorResolved);
        renderSheet(graphics, connected, anchorResolved.index());
        fieldwork.tooltip(graphics, mouseX, mouseY);
        String anchorName = pages.get(anchorIndex).getHoverName().getString();
        var status = Component.translatable("atlas_screen.braritec_rpg.status", anchorName, connected.size(), Math.round(zoom * 100));
        observedStatus = status;
        int statusY = Math.max(TOP, height - BOTTOM + 3);
        // Cuts the status to fit width minus 24, never narrower than 40 pixels; the check below
        // shows the full text as a tooltip when it was cut and hovered.
        VanillaPanels.centered(graphics, font, Component.literal(font.plainSubstrByWidth(status.getString(), Math.max(40, width - 24))), width / 2, statusY, 0xFF493819);
        if (font.width(status) > width - 24 && mouseX >= SIDE && mouseX < width - SIDE && mouseY >= statusY && mouseY < statusY + font.lineHeight)
            graphics.setTooltipForNextFrame(status, mouseX, mouseY);
    }

    @Override
    public Component getNarrationMessage() { return title.copy().append(". ").append(observedStatus); }

    private void renderSheet(GuiGraphicsExtractor graphics, List<PlacedPage> pages, int anchorIndex) {
        if (pages.isEmpty()) return;
        // Bounding box of the grid cells; example: gridX from -1 to 2 gives 4 columns.
        int minX = pages.stream().mapToInt(PlacedPage::gridX).min().orElse(0);
        int maxX = pages.stream().mapToInt(PlacedPage::gridX).max().orElse(0);
        int minZ = pages.stream().mapToInt(PlacedPage::gridZ).min().orElse(0);
        int maxZ = pages.stream().mapToInt(PlacedPage::gridZ).max().orElse(0);
        int columns = maxX - minX + 1;
        int rows = maxZ - minZ + 1;
        int availableWidth = Math.max(32, width - SIDE * 2);
        int availableHeight = Math.max(32, height - TOP - BOTTOM);
        int tile = AtlasViewport.tileSize(availableWidth, availableHeight, columns, rows, zoom);
        // Centers the grid; at high zoom the origin can go off screen, and the scissor below clips
        // what overflows.
        int originX = (width - columns * tile) / 2;
        int originY = TOP + (availableHeight - rows * tile) / 2;
        // The scissor area is kept at least one pixel wide and tall even on tiny screens.
        graphics.enableScissor(SIDE, TOP, Math.max(SIDE + 1, width - SIDE), Math.max(TOP + 1, height - BOTTOM));
        for (var placed : pages) {
            int x = originX + (placed.gridX() - minX) * tile, y = originY + (placed.gridZ() - minZ) * tile;
            graphics.fill(x - 2, y - 2, x + tile + 2, y + tile + 2, 0xFFE2D3A3);
            MapRenderState state = new MapRenderState();
            minecraft.getMapRenderer().extractRenderState(placed.page().mapId(), placed.page().data(), state);
            graphics.pose().pushMatrix();
            graphics.pose().translate(x, y);
            // Example: a 64-pixel tile scales the 128-pixel map by 0.5 on both axes.
            graphics.pose().scale(tile / (float) MAP_PIXELS, tile / (float) MAP_PIXELS);
            graphics.map(state);
            graphics.pose().popMatrix();
            fieldwork.page(graphics, x, y, tile, placed.page().geometry(), placed.page().data());
            // The anchor page gets the darker outline so it stands out among connected pages.
            graphics.outline(x - 2, y - 2, tile + 4, tile + 4, placed.page().index() == anchorIndex ? 0xFF493819 : 0xFF725D36);
        }
        graphics.disableScissor();
    }

    private List<PlacedPage> connectedSheet(List<ItemStack> pages, ResolvedPage anchor) {
        // Without usable geometry nothing can be placed relative to the anchor, so it is shown
        // alone at cell 0,0.
        if (anchor.geometry() == null) return List.of(new PlacedPage(anchor, 0, 0));
        var resolved = new HashMap<MapId, ResolvedPage>();
        var geometry = new ArrayList<AtlasPageGeometry>();
        for (int i = 0; i < pages.size(); i++) {
            var page = resolve(pages.get(i), i);
            if (page != null && page.geometry() != null) {
                // Keyed by MapId, so two pages with the same id keep only the later one.
                resolved.put(page.mapId(), page);
                geometry.add(page.geometry());
            }
        }
        // Each tile's mapId is looked up in the map built above to recover its page data and
        // index.
        return AtlasSheetLayout.connected(geometry, anchor.geometry()).stream()
                .map(tile -> new PlacedPage(resolved.get(tile.mapId()), tile.gridX(), tile.gridZ())).toList();
    }

    private ResolvedPage resolve(ItemStack page, int index) {
        if (minecraft == null || minecraft.level == null) return null;
        MapId id = page.get(DataComponents.MAP_ID);
        if (id == null) return null;
        MapItemSavedData data = MapItem.getSavedData(id, minecraft.level);
        // Geometry whose scale differs from the saved map's scale is dropped, so such a page still
        // resolves but is not placed on a sheet.
        var geometry = AtlasPageGeometry.read(currentAtlas(), id).filter(value -> data != null && value.scale() == data.scale).orElse(null);
        return data == null ? null : new ResolvedPage(index, id, data, geometry);
    }

    /**
     * Prefers the hand the screen was opened with, then the main hand, then the off hand.
     */
    private ItemStack currentAtlas() {
        if (minecraft == null || minecraft.player == null) return ItemStack.EMPTY;
        ItemStack atlas = minecraft.player.getItemInHand(hand);
        if (atlas.is(NavigationItems.CARTOGRAPHERS_ATLAS)) return atlas;
        atlas = minecraft.player.getMainHandItem();
        if (atlas.is(NavigationItems.CARTOGRAPHERS_ATLAS)) return atlas;
        atlas = minecraft.player.getOffhandItem();
        return atlas.is(NavigationItems.CARTOGRAPHERS_ATLAS) ? atlas : ItemStack.EMPTY;
    }

    private void changePage(int delta) {
        int count = AtlasContents.pageCount(currentAtlas());
        if (count < 1) return;
        // Wraps both ways and moves one page per call; example: with 3 pages, 2 goes to 0 and 0
        // goes back to 2.
        anchorIndex = Math.floorMod(anchorIndex + Integer.signum(delta), count);
        zoom = 1.0F;
        refreshButtons();
    }

    private void changeZoom(float delta) {
        zoom = Math.clamp(zoom + delta, 0.5F, 2.5F);
        refreshButtons();
    }

    private void refreshButtons() {
        // Guards calls from tick or key handlers that arrive before init has created the buttons.
        if (previous == null) return;
        int count = AtlasContents.pageCount(currentAtlas());
        // Page buttons are disabled when there is only one page or none, since paging would go
        // nowhere.
        previous.active = count > 1;
        next.active = count > 1;
        zoomOut.active = zoom > 0.5F;
        zoomIn.active = zoom < 2.5F;
    }

    /**
     * A page whose map data exists; geometry may be null when the atlas holds none or its scale
     * does not match.
     */
    private record ResolvedPage(int index, MapId mapId, MapItemSavedData data, AtlasPageGeometry geometry) {}
    /**
     * gridX and gridZ are sheet cells relative to the layout, not pixels; renderSheet shifts them
     * by the minimum cell.
     */
    private record PlacedPage(ResolvedPage page, int gridX, int gridZ) {}
}
