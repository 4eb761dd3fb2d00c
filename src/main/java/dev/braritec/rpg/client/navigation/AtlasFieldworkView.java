/*
 * Draws an atlas journal's points and route over map tiles and turns right-clicks on those tiles
 * into chat commands. The owning screen calls buttons when laying out, begin to set the current
 * atlas and clear recorded tiles, page for each drawn tile, then click and tooltip, which search
 * only tiles recorded since the last begin. Mode 0 is idle, 1 places points and 2 adds route
 * stops. All map positions use the 128 by 128 pixel space of one map.
 */
package dev.braritec.rpg.client.navigation;

import dev.braritec.rpg.industry.atlas.AtlasExpedition;
import dev.braritec.rpg.industry.atlas.AtlasJournal;
import dev.braritec.rpg.navigation.AtlasPageGeometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

public final class AtlasFieldworkView {
    /**
     * Screen rectangle of one drawn tile, together with the geometry and map data needed to
     * convert a mouse position on it and test whether that pixel is explored.
     */
    private record Hit(int x, int y, int tile, AtlasPageGeometry geometry, MapItemSavedData data) {}
    private final List<Hit> hits = new ArrayList<>();
    /**
     * mode is 0, 1 or 2 as described above; width and bottom bound the area in which clicks and
     * tooltips are handled.
     */
    private int mode; private Button mark, trace, notebook; private ItemStack atlas = ItemStack.EMPTY; private int bottom, width;
    private static Component t(String k) { return AtlasExpedition.text(k); }

    public List<Button> buttons(int width, Supplier<ItemStack> source) {
        this.width = width;
        // Pressing the active mode's button again returns to 0, and pressing the other button
        // switches modes directly.
        mark = Button.builder(t("mark"), b -> { mode = mode == 1 ? 0 : 1; labels(); })
                .bounds(width / 2 - 130, 28, 82, 20).tooltip(Tooltip.create(t("mark_help"))).build();
        trace = Button.builder(t("trace"), b -> { mode = mode == 2 ? 0 : 2; labels(); })
                .bounds(width / 2 - 41, 28, 82, 20).tooltip(Tooltip.create(t("trace_help"))).build();
        notebook = Button.builder(t("notebook"), b -> send(source.get(), "notebook"))
                .bounds(width / 2 + 48, 28, 82, 20).build();
        return List.of(mark, trace, notebook);
    }

    private void labels() {
        // Guards calls made before buttons has created the widgets.
        if (mark == null) return;
        mark.setMessage(t(mode == 1 ? "mark_on" : "mark"));
        trace.setMessage(t(mode == 2 ? "trace_on" : "trace"));
    }

    public void begin(ItemStack source, int height) {
        atlas = source; bottom = height - 38; hits.clear();
        if (mark == null) return;
        // Buttons are disabled when the atlas has no journal token, since send would drop any
        // command for it anyway.
        boolean ready = !AtlasJournal.read(source).token().isEmpty();
        mark.active = trace.active = notebook.active = ready; labels();
    }

    public static void send(ItemStack atlas, String action) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        String token = AtlasJournal.read(atlas).token();
        if (token.isEmpty()) return;
        // The command names whichever hand holds an atlas with the same token, checking the main
        // hand first; if neither hand holds it, nothing is sent.
        String hand = AtlasJournal.read(mc.player.getMainHandItem()).token().equals(token) ? "main"
                : AtlasJournal.read(mc.player.getOffhandItem()).token().equals(token) ? "off" : "";
        if (hand.isEmpty()) return;
        // Actions may contain spaces, so "point 7 40 12" becomes "atlas main <token> point 7 40
        // 12".
        mc.player.connection.sendCommand("atlas " + hand + " " + token + " " + action);
    }

    public void page(GuiGraphicsExtractor g, int x, int y, int tile, AtlasPageGeometry geometry, MapItemSavedData data) {
        // A tile with no geometry returns before it is recorded, so it cannot be clicked or
        // hovered.
        if (geometry == null) return; hits.add(new Hit(x, y, tile, geometry, data));
        AtlasJournal j = AtlasJournal.read(atlas); g.pose().pushMatrix(); g.pose().translate(x, y);
        // After this scale, one unit equals one map pixel, so a tile of any size is drawn in 0 to
        // 128 coordinates.
        g.pose().scale(tile / 128.0F, tile / 128.0F);
        for (int i = 1; i < j.route().size(); i++) {
            AtlasJournal.Point a = j.point(j.route().get(i - 1)), b = j.point(j.route().get(i));
            // A segment is drawn only if both ends are in this page's dimension; ends outside the
            // page are left to clip.
            if (!a.dimension().equals(geometry.dimension().toString()) || !a.dimension().equals(b.dimension())) continue;
            line(g, pixel(a.x(), geometry.centerX(), geometry.scale()), pixel(a.z(), geometry.centerZ(), geometry.scale()),
                    pixel(b.x(), geometry.centerX(), geometry.scale()), pixel(b.z(), geometry.centerZ(), geometry.scale()), data);
        }
        for (int i = 0; i < j.points().size(); i++) {
            AtlasJournal.Point p = j.points().get(i); if (!p.inside(geometry)) continue;
            int px = (int) Math.floor(pixel(p.x(), geometry.centerX(), geometry.scale()));
            int pz = (int) Math.floor(pixel(p.z(), geometry.centerZ(), geometry.scale()));
            // Points on pixels the map has not explored are not drawn.
            if (!AtlasExpedition.known(data, px, pz)) continue;
            int color = p.visited() ? 0xFF2D964B : 0xFFFFCB51, order = j.route().indexOf(p.id());
            g.fill(px - 2, pz - 2, px + 3, pz + 3, 0xFF312A21); g.fill(px - 1, pz - 1, px + 2, pz + 2, color);
            // The 1-based route number sits to the upper right of the marker, held to at most 116
            // horizontally and at least 0 vertically so it stays on the page.
            if (order >= 0) { g.pose().pushMatrix(); g.pose().translate(Math.min(116, px + 3),  Math.max(0, pz - 6));
                g.pose().scale(.65F, .65F); g.text(Minecraft.getInstance().font, Integer.toString(order + 1), 0, 0, -1, true); g.pose().popMatrix(); }
        }
        g.pose().popMatrix();
    }

    /**
     * Scale is a power-of-two block step per pixel: coordinate 100, center 64, scale 1 gives 36 /
     * 2 + 64 = 82.
     */
    public static double pixel(int coordinate, int center, int scale) {
        return ((double) coordinate - center) / (1 << scale) + 64.0;
    }

    /**
     * Clips a segment to the square 0..127 by narrowing its parameter range [t0, t1] against the
     * left, right, top and bottom edges, and returns null when nothing remains. For (-10,64) to
     * (10,64) the left edge gives t0 = 0.5, so the result is (0,64) to (10,64).
     */
    public static double[] clip(double x0, double y0, double x1, double y1) {
        double dx = x1 - x0, dy = y1 - y0, t0 = 0, t1 = 1, p[] = {-dx, dx, -dy, dy}, q[] = {x0, 127 - x0, y0, 127 - y0};
        for (int i = 0; i < 4; i++) {
            if (p[i] == 0) { if (q[i] < 0) return null; } else { double r = q[i] / p[i];
                if (p[i] < 0) t0 = Math.max(t0, r); else t1 = Math.min(t1, r);
                if (t0 > t1) return null; }
        }
        // The final clamp absorbs floating-point error that could leave an end just past an edge.
        return new double[]{Math.clamp(x0 + t0 * dx, 0, 127), Math.clamp(y0 + t0 * dy, 0, 127),
                Math.clamp(x0 + t1 * dx, 0, 127), Math.clamp(y0 + t1 * dy, 0, 127)};
    }

    private static void line(GuiGraphicsExtractor g, double x0, double y0, double x1, double y1, MapItemSavedData data) {
        // Step count is the longer axis span rounded up, at least 1, so successive samples move at
        // most one pixel and leave no gaps; unexplored pixels are skipped.
        double[] c = clip(x0, y0, x1, y1); if (c == null) return; int steps = Math.max(1,
                (int) Math.ceil(Math.max(Math.abs(c[2] - c[0]), Math.abs(c[3] - c[1]))));
        for (int i = 0; i <= steps; i++) {
            int x = (int) Math.round(c[0] + (c[2] - c[0]) * i / steps), y = (int) Math.round(c[1] + (c[3] - c[1]) * i / steps);
            if (AtlasExpedition.known(data, x, y)) g.fill(x, y, x + 1, y + 1, 0xFFA03F30);
        }
    }

    /**
     * Returns the nearest point on this page within max(3, 640 / tile) map pixels, or null. A 128
     * tile gives 5 (five screen pixels); a 256 tile gives 2.5, raised to 3.
     */
    private AtlasJournal.Point closest(Hit h, double px, double pz) {
        AtlasJournal j = AtlasJournal.read(atlas);
        return j.points().stream().filter(p -> p.inside(h.geometry)
                && Math.hypot(pixel(p.x(), h.geometry.centerX(), h.geometry.scale()) - px,
                pixel(p.z(), h.geometry.centerZ(), h.geometry.scale()) - pz) <= Math.max(3, 640 / (double) h.tile))
                .min(Comparator.comparingDouble(p -> Math.hypot(pixel(p.x(), h.geometry.centerX(), h.geometry.scale()) - px,
                        pixel(p.z(), h.geometry.centerZ(), h.geometry.scale()) - pz))).orElse(null);
    }

    public boolean click(MouseButtonEvent e) {
        // Only right-clicks in an active mode inside the map area are handled; returning true
        // consumes the click.
        if (e.button() != 1 || mode == 0 || e.y() < 56 || e.y() >= bottom || e.x() < 12 || e.x() >= width - 12) return false;
        for (Hit h : hits) {
            if (e.x() < h.x || e.x() >= h.x + h.tile || e.y() < h.y || e.y() >= h.y + h.tile) continue;
            // Screen to map pixel: on a 64-pixel tile, a click 10 pixels in maps to pixel 20.
            int px = (int) ((e.x() - h.x) * 128.0 / h.tile), pz = (int) ((e.y() - h.y) * 128.0 / h.tile);
            // Clicks on unexplored pixels are consumed but send nothing.
            if (!AtlasExpedition.known(h.data, px, pz)) return true;
            if (mode == 1) send(atlas, "point " + h.geometry.mapId().id() + " " + px + " " + pz);
            else { AtlasJournal.Point p = closest(h, px, pz); if (p != null) send(atlas, "route " + p.id()); }
            return true;
        }
        return false;
    }

    public void tooltip(GuiGraphicsExtractor g, int x, int y) {
        // Uses the same bounds as click but works in any mode, and keeps fractional pixels for the
        // distance search.
        if (y < 56 || y >= bottom || x < 12 || x >= width - 12) return;
        for (Hit h : hits) {
            if (x < h.x || x >= h.x + h.tile || y < h.y || y >= h.y + h.tile) continue;
            double px = (x - h.x) * 128.0 / h.tile, pz = (y - h.y) * 128.0 / h.tile;
            if (!AtlasExpedition.known(h.data, (int) px, (int) pz)) return;
            AtlasJournal.Point p = closest(h, px, pz); if (p == null) return;
            // The name is built from the point's position in the points list, not its route order.
            AtlasJournal j = AtlasJournal.read(atlas); MutableComponent text = Component
                    .literal(AtlasExpedition.name(p, j.points().indexOf(p))).append(" · ")
                    .append(t(p.visited() ? "visited" : "planned"));
            if (!p.note().isBlank()) text.append(" — ").append(p.note());
            g.setTooltipForNextFrame(Minecraft.getInstance().font, text, x, y); return;
        }
    }
}
