/*
 * Paints a character appearance onto a transparent skin texture laid out in 64 by 64 skin units
 * and scaled to 64, 128, 256 or 512 pixels, and returns it as an image, PNG bytes or raw RGBA
 * bytes. compose builds a private painter and runs its layers in a fixed order: base body, lineage
 * marks, clothes, face, hair, hands and feet, accessories. Each layer draws opaque rectangles
 * through box, so later layers overwrite earlier ones. Alongside the colours, box tags every
 * painted pixel with the current material number in a parallel byte array, and a final pass uses
 * that tag to add per-material grain. A painter serves one compose call, and its Graphics2D is
 * disposed before the grain pass.
 */
package dev.braritec.rpg.account;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Composes a transparent square Minecraft skin from an appearance. */
public final class AppearanceComposer {
    /**
     * Output canvas of size by size pixels; TYPE_INT_ARGB starts fully transparent, so only areas
     * reached by box become visible.
     */
    private final BufferedImage image;
    /**
     * Scaled by scale, so every coordinate passed to box, line and cube is in 64-unit skin space.
     */
    private final Graphics2D g;
    /**
     * Output pixels per skin unit: 1, 2, 4 or 8.
     */
    private final int scale;
    /**
     * Material tag per output pixel, indexed y * size + x; 0 marks pixels box never reached.
     */
    private final byte[] materials;
    /**
     * Material that box stamps; the layers use 1 for skin and face, 2 for cloth, 3 for hair and
     * beard, 4 for glove and shoe leather, 5 for accessories and the forged lineage, and 6 for the
     * resonant lineage.
     */
    private int material = 1;

    /**
     * Rejecting other sizes keeps scale a whole 1, 2, 4 or 8, so each skin unit maps to a whole
     * pixel block; with antialiasing off, fills land exactly on the blocks that box writes into
     * materials.
     */
    private AppearanceComposer(int size) {
        if (size != 64 && size != 128 && size != 256 && size != 512) {
            throw new IllegalArgumentException("Skin resolution");
        }
        scale = size / 64; image = new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB);
        materials = new byte[size * size]; g = image.createGraphics();
        g.scale(scale, scale); g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    /**
     * Fills a skin-unit rectangle with the colour forced opaque and stamps the current material
     * into the matching output pixels, clipped to the image. Example at scale 2: box(8, 0, 8, 8,
     * c) fills pixel rows 0 to 15 and columns 16 to 31, writing materials[yy * 128 + 16] through
     * [yy * 128 + 31] on each row.
     */
    private void box(int x, int y, int w, int h, int c) {
        g.setColor(new Color(c | 0xff_000000, true)); g.fillRect(x, y, w, h); int s = image.getWidth();
        for (int yy = Math.max(0, y * scale); yy < Math.min(s, (y + h) * scale); yy++) {
            Arrays.fill(materials, yy * s + Math.max(0, x * scale), yy * s + Math.min(s, (x + w) * scale), (byte) material);
        }
    }

    private void line(int x, int y, int w, int c) { box(x, y, w, 1, c); }

    /**
     * Shifts each RGB channel by d and clamps to 0 to 255, dropping alpha; tint(0x808080, -40)
     * gives 0x585858 and tint(0xf0f0f0, 24) saturates at 0xffffff. box and the grain pass add
     * opacity back.
     */
    private static int tint(int c, int d) {
        return Math.clamp((c >> 16 & 255) + d, 0, 255) << 16
            | Math.clamp((c >> 8 & 255) + d, 0, 255) << 8
            | Math.clamp((c & 255) + d, 0, 255);
    }

    /**
     * Paints a box in the skin unwrap layout: top and bottom side by side, then depth rows lower a
     * row of side, front, other side and back faces. For the head, cube(0, 0, 8, 8, 8, c) puts the
     * top at (8, 0), the bottom at (16, 0) and the side row at y 8 with faces from x 0, 8, 16 and
     * 24. Small tints shade top, bottom and sides; front and back keep the plain colour.
     */
    private void cube(int x, int y, int width, int depth, int height, int color) {
        box(x + depth, y, width, depth, tint(color, 4));
        box(x + depth + width, y, width, depth, tint(color, -4));
        box(x, y + depth, depth, height, tint(color, -3));
        box(x + depth, y + depth, width, height, color);
        box(x + depth + width, y + depth, depth, height, tint(color, -2));
        box(x + 2 * depth + width, y + depth, width, height, color);
    }

    /**
     * Lays down skin-coloured cubes for head, body, the leg regions at (0, 16) and (16, 48) and
     * the arm regions at (40, 16) and (32, 48), with arms 3 wide when slim, as material 1 on a
     * fresh painter. The cloth rows drawn after them as material 2 are later painted over
     * completely by the clothes layer's body and leg cubes.
     */
    private void base(Appearance a) {
        cube(0, 0, 8, 8, 8, a.skinColor()); cube(16, 16, 8, 4, 12, a.skinColor());
        cube(0, 16, 4, 4, 12, a.skinColor()); cube(16, 48, 4, 4, 12, a.skinColor());
        cube(40, 16, a.slim() ? 3 : 4, 4, 12, a.skinColor()); cube(32, 48, a.slim() ? 3 : 4, 4, 12, a.skinColor());
        material = 2;
        box(16, 23, 24, 9, a.clothColor()); box(0, 25, 16, 7, a.clothColor()); box(16, 57, 16, 7, a.clothColor());
    }

    /**
     * Draws lineage strokes across the head's face row between rows 9 and 14, using the skin
     * colour darkened by 40 or lightened by 24, plus two fixed colours for "ember". The material
     * is set first so the grain pass textures forged and resonant marks differently; an unmatched
     * lineage draws nothing.
     */
    private void lineage(Appearance a) {
        material = a.lineage().equals("forged") ? 5 : a.lineage().equals("resonant") ? 6 : 1;
        int dark = tint(a.skinColor(), -40); int light = tint(a.skinColor(), 24);
        switch (a.lineage()) {
            case "sylvan" -> { box(0, 10, 2, 2, light); box(22, 10, 2, 2, light); line(10, 9, 4, dark); }
            case "villager" -> { box(11, 11, 2, 3, dark); line(9, 10, 6, dark); line(11, 13, 2, light); }
            case "ember" -> { for (int x : new int[] { 2, 6, 18, 22, 26, 30 }) { box(x, 10, 1, 4, dark); box(1 + x, 12, 1, 2, 0xc67343); } line(9, 9, 2, 0xd28a58); }
            case "resonant" -> { for (int x : new int[] { 1, 5, 17, 21, 25, 29 }) { box(x, 9, 1, 5, light); box(1 + x, 11, 1, 2, dark); } box(11, 9, 2, 1, light); }
            case "forged" -> { line(0, 11, 32, dark); for (int x : new int[] { 1, 6, 17, 22, 25, 30 }) { box(x, 9, 1, 1, light); box(x, 14, 1, 1, light); } box(10, 14, 4, 1, dark); }
            default -> {}
        }
    }


    private void clothes(Appearance a) {
        material = 2;
        // Tops named top_N use N directly; any other top takes 13 plus what
        // AvatarCatalog.COLLECTIONS.indexOf returns for the text after "top_", so top_7 gives 7
        // and a suffix at index 1 gives 14.
        int top = a.top().matches("top_[0-9]+") ? Integer.parseInt(a.top().substring(4)) : 13 + AvatarCatalog.COLLECTIONS.indexOf(a.top().substring(4));
        int bottom = a.bottom().matches("bottom_[0-9]+") ? Integer.parseInt(a.bottom().substring(7)) : 13 + AvatarCatalog.COLLECTIONS.indexOf(a.bottom().substring(7));
        // The woven names are pinned to 16, which selects the woven overlays below and, since (16
        // - 1) % 12 is 3, the case 3 front pattern.
        if (a.top().equals("top_woven")) top = 16;
        if (a.bottom().equals("bottom_woven")) bottom = 16;
        int c = a.clothColor();
        int accent = a.accentColor();
        int shade = tint(c, -18);
        // Repaints the whole body cube in cloth colour over the base layer before the skin
        // neckline and patterns go on top.
        cube(16, 16, 8, 4, 12, c);
        box(22, 20, 4, 1, a.skinColor()); box(23, 21, 2, 1, a.skinColor());
        // Each arm is repainted in skin as material 1 first, so a short sleeve leaves bare skin
        // below it; the sleeve spans all four side faces from row y + 4, with an accent cuff on
        // its last row. Example: top 5 gives length 6, sleeve rows y + 4 to y + 9, cuff on y + 9.
        for (int x : new int[] { 40, 32 }) {
            int y = x == 40 ? 16 : 48;
            material = 1;
            cube(x, y, a.slim() ? 3 : 4, 4, 12, a.skinColor());
            material = 2;
            int length = top <= 3 ? 3 : top <= 6 ? 6 : top <= 9 ? 9 : 11;
            box(x, y + 4, a.slim() ? 14 : 16, length, c);
            line(x, y + 3 + length, a.slim() ? 14 : 16, accent);
        }
        // Twelve front patterns cycle with the top number, so tops 1 and 13 share case 0; Java's
        // remainder keeps the sign, so a top of 0 or below matches no case and leaves the front
        // plain.
        switch ((top - 1) % 12) {
            case 0 -> { box(22, 21, 1, 5, accent); box(25, 21, 1, 5, accent); }
            case 1 -> { box(23, 20, 2, 7, shade); for (int y = 22; y < 27; y += 2) line(23, y, 2, accent); }
            case 2 -> { box(20, 20, 2, 10, shade); box(26, 20, 2, 10, shade); line(20, 29, 8, accent); }
            case 3 -> { line(20, 21, 8, accent); box(23, 22, 2, 10, shade); }
            case 4 -> { for (int y = 22; y < 30; y += 3) line(20, y, 8, accent); }
            case 5 -> { box(20, 20, 1, 12, accent); box(27, 20, 1, 12, accent); line(20, 30, 8, accent); }
            case 6 -> { for (int y = 20; y < 27; y++) box(20 + (y - 20) % 7, y, 2, 1, accent); }
            case 7 -> { box(20, 20, 8, 3, shade); line(20, 22, 8, accent); box(23, 23, 2, 4, accent); }
            case 8 -> { box(20, 20, 2, 4, accent); box(26, 20, 2, 4, accent); line(20, 28, 8, accent); }
            case 9 -> { box(23, 20, 2, 12, accent); line(20, 29, 8, shade); }
            case 10 -> { line(20, 21, 8, accent); line(20, 30, 8, accent); box(21, 23, 1, 5, accent); box(26, 23, 1, 5, accent); }
            case 11 -> { box(20, 20, 8, 2, accent); box(20, 22, 1, 10, accent); box(27, 22, 1, 10, accent); }
        }
        // Woven top: a shaded panel striped with accent every second row, each stripe dotted in
        // cloth colour every second column.
        if (top == 16) {
            box(20, 22, 8, 8, shade);
            for (int y = 23; y <= 29; y += 2) {
                line(20, y, 8, accent);
                for (int x = 20; x < 28; x += 2) box(x, y, 1, 1, c);
            }
            box(23, 20, 2, 3, accent);
            line(20, 30, 8, accent);
        }
        // A shaded belt around body row 27 with a two-unit accent buckle on the front face.
        line(16, 27, 24, shade); box(23, 27, 2, 2, accent);
        // Each leg is repainted 20 darker than the cloth, then shaded from y + length to its last
        // row, where bottom % 4 picks length 5, 9, 7 or 10. Example: bottom 2 gives length 7,
        // shading rows leg[1] + 11 to leg[1] + 15. Bottoms above 4 add an accent hem on that edge,
        // above 8 two accent stripes at columns 4 and 11.
        for (int[] leg : new int[][] { { 0, 16 }, { 16, 48 } }) {
            cube(leg[0], leg[1], 4, 4, 12, tint(c, -20));
            int y = leg[1] + 4; int length = bottom % 4 == 0 ? 5 : bottom % 4 == 1 ? 9 : bottom % 4 == 2 ? 7 : 10;
            box(leg[0], y + length, 16, 12 - length, shade);
            if (bottom > 4) line(leg[0], y + length, 16, accent);
            if (bottom > 8) { box(leg[0] + 4, y + 1, 1, Math.min(8, length - 1), accent); box(leg[0] + 11, y + 1, 1, Math.min(8, length - 1), accent); }
        }
        // Bottoms 5 to 8 add a small shaded patch with an accent top edge on each leg's first side
        // face.
        if (bottom >= 5 && bottom <= 8) for (int[] leg : new int[][] { { 0, 16 }, { 16, 48 } }) { box(leg[0] + 1, leg[1] + 6, 2, 2, shade); line(leg[0] + 1, leg[1] + 6, 2, accent); }
        // Woven bottom: accent bars every second row across the leg front with a shaded seam down
        // column 7.
        if (bottom == 16) {
            for (int[] leg : new int[][] { { 0, 16 }, { 16, 48 } }) {
                for (int y = leg[1] + 5; y < leg[1] + 13; y += 2) { line(leg[0] + 4, y, 4, accent); box(leg[0] + 5, y, 1, 1, shade); }
                box(leg[0] + 7, leg[1] + 5, 1, 8, shade);
            }
        }
        // Collection bottoms 13 to 15 each add their own small motif near the top of the leg
        // front.
        if (bottom >= 13) for (int[] leg : new int[][] { { 0, 16 }, { 16, 48 } }) {
            int x = leg[0]; int y = leg[1] + 4;
            if (bottom == 13) { box(x + 4, y + 1, 3, 2, shade); box(x + 5, y + 2, 2, 1, accent); box(x + 6, y + 3, 1, 1, accent); }
            if (bottom == 14) { line(x + 4, y + 1, 4, shade); box(x + 4, y + 2, 1, 3, shade); box(x + 5, y + 3, 1, 1, accent); box(x + 6, y + 2, 1, 1, accent); }
            if (bottom == 15) { box(x + 4, y + 1, 1, 2, accent); box(x + 6, y + 2, 1, 2, accent); box(x + 5, y + 4, 1, 1, accent); line(x + 4, y + 6, 4, shade); }
        }
        // Collection tops draw a diagonal of accent dots over rows 23 to 26; top 14 mirrors it
        // into a crossing pair, and top 15 then paints those rows fully, accent on even rows and
        // shade on odd ones, covering the dots.
        if (top >= 13) for (int y = 23; y < 27; y++) { int x = 20 + (y - 23) * 2; box(x, y, 1, 1, accent); if (top == 14) box(27 - (y - 23) * 2, y, 1, 1, accent); if (top == 15) line(20, y, 8, y % 2 == 0 ? accent : shade); }
    }

    /**
     * Draws on the head front, x 8 to 15: eyes and mouth as material 1, beard as material 3, then
     * marks back as material 1.
     */
    private void face(Appearance a) {
        material = 1;
        int white = 0xe5decc; int dark = tint(a.hairColor(), -28); int eyeY = 11;
        // Each eye style is a 3 by 3 grid with rows split by '/': '.' skips, 'w' paints white, 'k'
        // the darkened hair colour, any other letter the eye colour. eyes() indexes this array, so
        // it must be 0 to 11.
        String[] cuts = { ".../.wi/...", ".ww/.wi/...", ".../kwi/...", ".kk/.wi/...", ".../.wi/.kk", ".kw/..i/...", "..w/.wi/...", ".../wii/...", ".kk/wii/...", ".kw/.wi/.k.", "..w/.wi/..k", ".ww/kwi/..." };
        String[] rows = cuts[a.eyes()].split("/");
        // Side 0 draws from x 8 rightward in leftEye, side 1 mirrors from x 15 leftward in
        // rightEye, both on rows 10 to 12.
        for (int side = 0; side < 2; side++) for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++) {
            char pixel = rows[y].charAt(x); if (pixel == '.') continue;
            int color = pixel == 'w' ? white : pixel == 'k' ? dark : side == 0 ? a.leftEye() : a.rightEye();
            box(side == 0 ? 8 + x : 15 - x, 10 + y, 1, 1, color);
        }
        // Odd brow numbers sit on row 9 and even ones on row 10; numbers above 3 make both three
        // long and move the second to x 12, so brows 4 draws at (9, 10) and (12, 10). Zero draws
        // no brows.
        if (a.brows() > 0) { line(9, eyeY - 1 - a.brows() % 2, a.brows() > 3 ? 3 : 2, dark); line(13 - (a.brows() > 3 ? 1 : 0), eyeY - 1 - a.brows() % 2, a.brows() > 3 ? 3 : 2, dark); }
        line(11, 14, 2, tint(a.skinColor(), -24));
        // The beard number is read after six characters; values outside 1 to 8 draw nothing.
        int beard = Integer.parseInt(a.beard().substring(6)); material = 3;
        switch (beard) {
            case 1 -> line(10, 13, 4, dark); case 2 -> line(11, 15, 2, dark); case 3 -> { box(9, 13, 1, 3, dark); box(14, 13, 1, 3, dark); line(9, 15, 6, dark); }
            case 4 -> { line(10, 13, 4, dark); box(10, 14, 1, 2, dark); box(13, 14, 1, 2, dark); line(11, 15, 2, dark); }
            case 5 -> { box(8, 12, 2, 4, dark); box(14, 12, 2, 4, dark); line(8, 15, 8, dark); }
            case 6 -> { box(9, 14, 6, 2, dark); line(10, 13, 4, dark); }
            case 7 -> { box(8, 11, 1, 4, dark); box(15, 11, 1, 4, dark); line(11, 15, 2, dark); }
            case 8 -> { line(9, 13, 2, dark); line(13, 13, 2, dark); box(11, 14, 2, 2, dark); }
        }
        material = 1;
        // Marks blend at markIntensity percent opacity over the skin; AlphaComposite accepts only
        // 0 to 1, so intensity must stay within 100. Restoring SrcOver afterwards keeps later
        // layers fully opaque.
        if (a.marks() > 0 && a.markIntensity() > 0) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, a.markIntensity() / 100f));
            int mark = tint(a.skinColor(), -55);
            switch (a.marks()) {
                case 1 -> { box(9, 13, 1, 1, mark); box(14, 13, 1, 1, mark); }
                case 2 -> { box(9, 9, 1, 2, mark); box(10, 10, 1, 1, mark); }
                case 3 -> { line(8, 13, 3, mark); line(13, 13, 3, mark); }
                case 4 -> { box(11, 9, 2, 1, mark); box(11, 10, 1, 1, mark); }
                case 5 -> { box(8, 11, 1, 4, mark); box(15, 11, 1, 4, mark); }
                case 6 -> box(10, 12, 1, 3, mark);
                case 7 -> line(9, 15, 6, mark);
            }
            g.setComposite(AlphaComposite.SrcOver);
        }
    }

    /**
     * Style hair_N becomes n = N - 1, which must be 0 to 23 to index lengths. The crown fills the
     * head top, the back drops lengths[n] rows and the sides drop 1 + n % 7 and 1 + 3n % 7 rows,
     * capped at 7; hair_6 gives back 5 and sides 6 and 2.
     */
    private void hair(Appearance a) {
        material = 3;
        int n = Integer.parseInt(a.hair().substring(5)) - 1; int color = a.hairColor();
        int[] lengths = { 2, 1, 2, 3, 4, 5, 6, 7, 2, 3, 4, 5, 2, 3, 5, 7, 1, 4, 6, 7, 3, 5, 6, 7 };
        box(8, 0, 8, 8, color); box(24, 8, 8, lengths[n], color); box(0, 8, 8, Math.min(7, 1 + n % 7), color); box(16, 8, 8, Math.min(7, 1 + n * 3 % 7), color);
        // Fringe depth per front column: n % 4 of 0 gives 1 on the left half and 3 on the right, 1
        // the reverse, 2 alternates 1 and 2, 3 uses the cycle 1 + (n / 4 + x) % 3. Depth 3 reaches
        // row 10, the top eye row.
        for (int x = 8; x < 16; x++) {
            int fringe = 1 + (n / 4 + x) % 3;
            if (n % 4 == 0) fringe = x < 12 ? 1 : 3;
            else if (n % 4 == 1) fringe = x < 12 ? 3 : 1;
            else if (n % 4 == 2) fringe = 1 + x % 2;
            box(x, 8, 1, fringe, color);
        }
        // From n 12 a lighter streak runs down one back column picked by n % 4; from n 16 a strip
        // hangs from (35, 20) on the body's back face, with a second at x 32 for odd n.
        if (n >= 12) box(24 + n % 4, 8, 1, Math.min(8, lengths[n]), tint(color, 20));
        if (n >= 16) { box(35, 20, 2, Math.min(9, 2 + n % 8), color); if (n % 2 == 1) box(32, 20, 1, Math.min(8, n % 7 + 2), color); }
        // A hair piece paints a band on row 10 around the head's side and back faces, skipping the
        // front, with extra detail when its suffix sits at collection index 0, 1 or 2.
        if (!a.hairPiece().equals("none")) {
            material = 5; int c = a.accessoryColor(); int which = AvatarCatalog.COLLECTIONS.indexOf(a.hairPiece().substring(5));
            line(0, 10, 8, c); line(16, 10, 16, c);
            if (which == 0) { box(17, 9, 2, 2, c); box(20, 10, 2, 2, c); }
            if (which == 1) { box(25, 9, 3, 1, c); box(25, 10, 1, 2, c); }
            if (which == 2) { line(24, 9, 8, c); box(27, 8, 2, 1, c); }
        }
    }

    /**
     * Gloves and footwear numbers follow seven- and nine-character prefixes. wrap spans an arm's
     * four side faces, 4 + width + 4 + width: 16, or 14 when slim.
     */
    private void handsAndFeet(Appearance a) {
        int gloves = Integer.parseInt(a.gloves().substring(7)); int shoes = Integer.parseInt(a.footwear().substring(9));
        int leather = tint(a.accessoryColor(), -38); int stitch = tint(a.accessoryColor(), 18); int width = a.slim() ? 3 : 4; int wrap = width * 2 + 8;
        // Gloves 1 or less draw nothing; otherwise each arm gets leather over its bottom height
        // rows and its bottom face, with height 2, 3, 5 or 4 for gloves 2 to 5 and 6 beyond. Glove
        // 2 re-exposes skin on the last row.
        if (gloves > 1) for (int[] arm : new int[][] { { 40, 16 }, { 32, 48 } }) {
            int x = arm[0], y = arm[1];
            int height = gloves == 2 ? 2 : gloves == 3 ? 3 : gloves == 4 ? 5 : gloves == 5 ? 4 : 6;
            material = gloves == 5 ? 2 : 4;
            box(x, y + 16 - height, wrap, height, leather); box(x + 4 + width, y, width, 4, leather);
            if (gloves == 2) { material = 1; line(x + 4, y + 15, width, a.skinColor()); }
            else if (gloves == 4) { material = 5; line(x, y + 16 - height, wrap, stitch); box(x + 4, y + 14, 1, 1, stitch); }
            else if (gloves == 5) { material = 2; for (int yy = y + 13; yy < y + 16; yy += 2) line(x, yy, wrap, stitch); }
            else if (gloves == 6) { material = 2; box(x + 4, y + 11, width, 1, a.accentColor()); box(x + 5, y + 12, 1, 2, a.accentColor()); }
        }
        // Shoe number N picks height at index N - 1, so it must be 1 to 6; each leg's lowest rows
        // and bottom face become leather with a darker sole row. Example: shoes 3 gives height 5,
        // covering rows y + 11 to y + 15, laced on rows y + 12 and y + 14.
        for (int[] leg : new int[][] { { 0, 16 }, { 16, 48 } }) {
            int x = leg[0], y = leg[1]; int height = (new int[] { 2, 3, 5, 7, 4, 8 })[shoes - 1];
            material = shoes == 5 ? 2 : 4; box(x, y + 16 - height, 16, height, leather); box(x + 8, y, 4, 4, leather); line(x, y + 15, 16, tint(leather, -16));
            if (shoes > 1) { material = 2; line(x, y + 16 - height, 16, stitch); }
            if (shoes == 3 || shoes == 6) for (int yy = y + 17 - height; yy < y + 15; yy += 2) line(x + 5, yy, 2, stitch);
            if (shoes == 4) { material = 5; box(x + 4, y + 12, 2, 1, stitch); }
            if (shoes == 5) { material = 2; for (int yy = y + 13; yy < y + 15; yy++) line(x + 4, yy, 4, a.clothColor()); }
            if (shoes == 6) { material = 2; box(x + 10, y + 10, 1, 4, a.accentColor()); box(x + 5, y + 9, 2, 1, a.accentColor()); }
        }
    }

    /**
     * Draws one accessory chosen by exact name as material 5, mostly in the accessory colour;
     * three names use fixed colours and an unknown name draws nothing.
     */
    private void accessories(Appearance a) {
        material = 5;
        int c = a.accessoryColor();
        switch (a.accessory()) {
            case "headband" -> { line(8, 9, 8, c); box(14, 8, 2, 1, c); }
            case "accessory_bosque" -> { line(8, 9, 8, c); box(8, 8, 2, 1, c); box(16, 9, 2, 1, c); box(18, 8, 2, 1, c); box(20, 9, 1, 2, c); }
            case "spectacles" -> { line(8, 10, 3, c); line(13, 10, 3, c); box(8, 11, 1, 2, c); box(10, 11, 1, 2, c); box(13, 11, 1, 2, c); box(15, 11, 1, 2, c); line(11, 11, 2, c); }
            case "earring" -> box(16, 13, 1, 2, c);
            case "ribbon" -> { box(26, 11, 4, 1, c); box(27, 12, 2, 2, c); }
            case "accessory_aurora" -> { line(24, 9, 8, c); box(25, 8, 1, 1, c); box(28, 7, 1, 2, c); box(30, 8, 1, 1, c); box(11, 8, 2, 1, c); box(11, 9, 1, 1, c); }
            case "accessory_luna" -> { box(10, 8, 4, 1, c); box(11, 9, 2, 1, c); }
            case "accessory_archive" -> { box(21, 23, 2, 2, 0xbea575); line(21, 23, 2, 0xe5d8b8); }
            case "accessory_legacy" -> { line(40, 24, 16, 0x6b8f7d); line(32, 56, 16, 0x6b8f7d); }
            case "accessory_community" -> { box(25, 23, 2, 2, 0xcf9e67); box(25, 23, 1, 1, 0xf1d6a8); }
        }
    }

    /**
     * Layer order decides visibility because each layer overwrites colour and material: hair
     * covers the top of the face, gloves and shoes cover clothes. The finally releases the
     * graphics context even when a layer throws, for example on a number suffix that does not
     * parse.
     */
    public static BufferedImage compose(Appearance appearance, int size) {
        AppearanceComposer painter = new AppearanceComposer(size);
        try {
            painter.base(appearance);
            painter.lineage(appearance);
            painter.clothes(appearance);
            painter.face(appearance);
            painter.hair(appearance);
            painter.handsAndFeet(appearance);
            painter.accessories(appearance);
        } finally {
            painter.g.dispose();
        }
        // Per-material grain shading over every painted pixel.
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            int argb = painter.image.getRGB(x, y);
            // Pixels box never reached keep alpha 0 and stay transparent; every other pixel has
            // its material byte set.
            if (argb >>> 24 == 0) continue;
            // Position-based pattern from -3 to 3. Example at scale 1: x 1, y 0 gives 73 + 17 =
            // 90, 90 mod 7 = 6, grain 3, so default material brightens each channel by 3 / 2 = 1.
            int grain = Math.floorMod(x * 73 + y * 131 + (x / painter.scale) * 17, 7) - 3;
            int s = painter.scale;
            // Cloth gets a weave tied to the scale, hair and material 5 sine ripples, leather
            // sparse darker specks on a skin-unit grid, material 6 bright diagonals; skin and any
            // other value get half the grain.
            int delta = switch (painter.materials[y * size + x]) {
                case 2 -> grain / 2 + ((x + y) % Math.max(2, s) == 0 ? 2 : -1) + (x % Math.max(2, s) == 0 ? -1 : 0);
                case 3 -> grain / 2 + (int) Math.round(Math.sin((x + 0.2 * (y / s)) * Math.PI / Math.max(1, s / 2.0)) * 2);
                case 4 -> grain + (Math.floorMod((x / s) * 19 + (y / s) * 7, 11) == 0 ? -2 : 0);
                case 5 -> grain / 2 + (int) Math.round(Math.sin((x + y * 0.2) * Math.PI / Math.max(1, s)) * 3);
                case 6 -> grain / 2 + (Math.floorMod(x + y, Math.max(2, s * 2)) == 0 ? 4 : 0);
                default -> grain / 2;
            };
            painter.image.setRGB(x, y, 0xff_000000 | tint(argb & 0xffffff, delta));
        }
        return painter.image;
    }

    public static byte[] png(Appearance appearance, int size) {
        try (var out = new ByteArrayOutputStream()) {
            // ImageIO.write returns false when no PNG writer is found, turned into
            // IllegalStateException; I/O errors are rethrown unchecked.
            if (!ImageIO.write(compose(appearance, size), "PNG", out)) {
                throw new IllegalStateException("PNG writer unavailable");
            }
            return out.toByteArray();
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    /**
     * Flattens rows top to bottom into R, G, B, A byte quadruples, size * size * 4 bytes in all,
     * 16384 for size 64; transparent pixels carry A 0.
     */
    public static byte[] rgba(Appearance appearance, int size) {
        BufferedImage image = compose(appearance, size);
        byte[] out = new byte[size * size * 4]; int at = 0;
        for (int y = 0; y < size; y++) for (int x = 0; x < size; x++) {
            int pixel = image.getRGB(x, y);
            out[at++] = (byte) (pixel >> 16); out[at++] = (byte) (pixel >> 8); out[at++] = (byte) pixel; out[at++] = (byte) (pixel >>> 24);
        }
        return out;
    }

    private AppearanceComposer() {
        throw new AssertionError();
    }
}
