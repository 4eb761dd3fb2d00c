/*
 * Renders two survival HUD rows, ten bolt icons for energy and ten drop icons for hydration, each
 * filling in half-icon steps. Warning marks appear when either runs low, and a saturation meter
 * sits above the hydration row. The saturation call also records the player, GUI height and a
 * ceiling, which itemNameY uses to keep held-item names above the HUD. itemNameY benefits from
 * that record only after saturation has run for the same player and window height.
 */
package dev.braritec.rpg.client.ui;

import dev.braritec.rpg.hud.SurvivalHudLayout;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

// Draws the drop/bolt icons pixel by pixel from character masks.
public final class SurvivalHudIcons {
    /**
     * Set by saturation(); together they tell itemNameY whether nameCeiling still matches the
     * current player and window height.
     */
    private static Player renderedPlayer;
    private static int renderedHeight;
    private static int nameCeiling;

    private SurvivalHudIcons() {
    }

    /**
     * Each mask is 9 rows of 7 characters: '#' outline, 'o' fill, '+' highlighted fill, and space
     * left undrawn.
     */
    private static final String[] DROP = {
            "   #   ",
            "  #o#  ",
            " #+oo# ",
            " #+oo# ",
            "#+oooo#",
            "#ooooo#",
            "#ooooo#",
            " #ooo# ",
            "  ###  "
    };
    private static final String[] BOLT = {
            "    ## ",
            "   #+# ",
            "  #+o# ",
            " #+o###",
            "#ooooo#",
            "###oo# ",
            "  #o#  ",
            "  ##   ",
            "  #    "
    };

    public static void draw(GuiGraphicsExtractor g, SurvivalHudLayout layout, double energy,
                            double maximumEnergy, double hydration, int energyColor,
                            int hydrationColor, int hudOpacity) {
        // Energy is measured against maximumEnergy and hydration against a fixed 20; the hydration
        // row is mirrored so it fills from the right.
        row(g, layout.left(), layout.y(), layout.step(),
                SurvivalHudLayout.halves(energy, maximumEnergy), BOLT, energyColor, hudOpacity,
                false);
        row(g, layout.right(), layout.y(), layout.step(),
                SurvivalHudLayout.halves(hydration, 20.0D), DROP, hydrationColor, hudOpacity, true);
        Font font = Minecraft.getInstance().font;
        // Opacity percent is clamped to 50..100 and moved into the alpha byte; e.g. 75 gives 191,
        // or 0xBF000000.
        int visibility = Math.clamp(hudOpacity, 50, 100) * 255 / 100 << 24;
        // At or below 20 percent of the maximum, a mark and the rounded-up values are shown; a
        // non-positive maximum skips the warning.
        if (maximumEnergy > 0 && energy / maximumEnergy <= 0.2D) {
            g.text(font, "!", layout.left() - 7, layout.y(), visibility | 0xf4c964, true);
            g.text(font, (int) Math.ceil(energy) + "/" + (int) Math.ceil(maximumEnergy),
                    layout.left(), layout.y() - 10, visibility | 0xf4c964, true);
        }
        if (hydration <= 4.0D) {
            // Placed one step past the tenth drop.
            g.text(font, "!", layout.right() + layout.step() * 10, layout.y(),
                    visibility | 0xf4c964, true);
        }
    }

    /// Draws the saturation value above the hydration row with a thin meter beneath it, and
    /// records where it was drawn so item names can be kept above it.
    public static void saturation(GuiGraphicsExtractor g, SurvivalHudLayout layout, int saturation,
                                  int hudOpacity) {
        renderedPlayer = Minecraft.getInstance().player;
        renderedHeight = g.guiHeight();
        nameCeiling = layout.y() - 22;
        int visibility = Math.clamp(hudOpacity, 50, 100) * 255 / 100 << 24;
        int x = layout.right();
        int y = layout.y() - 10;
        // The meter spans the ten icons minus 2 px; e.g. step 8 gives span 78, and a saturation of
        // 10 fills 78 * 10 / 20 = 39 px.
        int span = layout.step() * 10 - 2;
        int filled = Math.clamp(saturation, 0, 20);
        Font font = Minecraft.getInstance().font;
        g.text(font, Component.translatable("infrastructure.braritec_rpg.saturation", filled), x,
                y - 1, visibility | 0xf4c964, true);
        g.fill(x, y + 8, x + span, y + 9, visibility | 0x403620);
        g.fill(x, y + 8, x + span * filled / 20, y + 9, visibility | 0xe9b83e);
    }

    public static int itemNameY(int nativeY) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        // Outside modes where the player can be hurt, the native position is returned unchanged.
        if (player == null || minecraft.gameMode == null || !minecraft.gameMode.canHurtPlayer()) {
            return nativeY;
        }
        int windowHeight = minecraft.getWindow().getGuiScaledHeight();
        // The vehicle's max health halved and rounded up, e.g. 30 gives 15; zero when not riding a
        // living entity.
        int mountRows = player.getVehicle() instanceof LivingEntity living
                ? (int) Math.ceil(living.getMaxHealth() / 2.0F) : 0;
        int vanilla = SurvivalHudLayout.vanillaHeight(
                player.getMaxHealth(), player.getAbsorptionAmount(), player.getArmorValue(),
                player.isUnderWater() || player.getAirSupply() < player.getMaxAirSupply(),
                mountRows);
        int ceiling = SurvivalHudLayout.calculate(minecraft.getWindow().getGuiScaledWidth(),
                windowHeight, 75, vanilla).y() - 22;
        // The recorded ceiling is used only for the same player and GUI height, so a stale value
        // is ignored; the smaller y, higher on screen, wins.
        if (renderedPlayer == player && renderedHeight == windowHeight) {
            ceiling = Math.min(ceiling, nameCeiling);
        }
        return Math.min(nativeY, ceiling);
    }

    private static void row(GuiGraphicsExtractor g, int x, int y, int step, int halves,
                            String[] mask, int colour, int visibilityPercent, boolean mirrored) {
        int visibility = Math.clamp(visibilityPercent, 50, 100) * 255 / 100 << 24;
        for (int index = 0; index < 10; index++) {
            // Each icon takes two halves; e.g. halves 7 makes icons 0 to 2 full, icon 3 half and
            // the rest empty.
            int value = Math.clamp(halves - index * 2, 0, 2);
            int left = x + (mirrored ? 9 - index : index) * step;
            for (int row = 0; row < 9; row++) {
                for (int column = 0; column < 7; column++) {
                    char cell = mask[row].charAt(column);
                    if (cell == ' ') continue;
                    // A half icon lights only columns 0 to 3; outline cells keep a fixed colour
                    // and unlit fill uses a dark one.
                    boolean lit = value == 2 || value == 1 && column < 4;
                    int rgb = cell == '#' ? 0xb9b49e : !lit ? 0x303b36
                            : cell == '+' ? highlight(colour) : colour & 0xffffff;
                    g.fill(left + column, y + row, left + column + 1, y + row + 1,
                            visibility | rgb);
                }
            }
        }
    }

    /**
     * Moves each channel a third of the way to 255 and drops the alpha byte; e.g. red 48 becomes
     * 48 + 69 = 117.
     */
    private static int highlight(int colour) {
        int red = colour >> 16 & 0xff;
        int green = colour >> 8 & 0xff;
        int blue = colour & 0xff;
        return (red + (255 - red) / 3) << 16
                | (green + (255 - green) / 3) << 8
                | blue + (255 - blue) / 3;
    }
}
