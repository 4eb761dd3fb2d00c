/*
 * Replaces the vanilla sidebar scoreboard so that a sidebar objective named "rpg_mmr_top" gets
 * custom handling, while every other objective renders as vanilla. That handling is gated on the
 * MMR help topic being unlocked, on the player's visibility mode, and on a schedule driven by a
 * per-session tick counter. When shown, it draws either the vanilla sidebar or a compact,
 * right-aligned top-10 panel. The counter is kept by a client tick listener and resets when the
 * local player changes or leaves the world. `initialize` registers both hooks and must run during
 * client setup.
 */
package dev.braritec.rpg.client.hud;

import dev.braritec.rpg.help.HelpTopic;
import dev.braritec.rpg.help.ProgressiveHelpAttachments;
import dev.braritec.rpg.hud.StatusHudLayout;
import dev.braritec.rpg.mineral.FantasyMineralContent;
import dev.braritec.rpg.mmr.MmrTopDisplaySchedule;
import dev.braritec.rpg.mmr.MmrVisibilityMode;
import dev.braritec.rpg.mmr.PlayerMmrAttachments;
import dev.braritec.rpg.mmr.PlayerMmrViewData;

import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Items;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;

public final class RpgTopMmrHud {
    private static final int COMPACT_BACKGROUND = 0xB0101010;
    private static final int COMPACT_BORDER = 0xE6D6B34A;
    private static final int COMPACT_TEXT = 0xFFFFD45A;
    /**
     * State shared by the tick listener and the HUD renderer; in AUTO mode, `sessionTicks` is what
     * `MmrTopDisplaySchedule` is asked about.
     */
    private static UUID sessionPlayerId;
    private static long sessionTicks;

    private RpgTopMmrHud() {
    }

    public static void initialize() {
        ClientTickEvents.END_CLIENT_TICK.register(RpgTopMmrHud::tickSession);
        HudElementRegistry.replaceElement(
                VanillaHudElements.SCOREBOARD,
                original -> (graphics, tickCounter) -> {
                    Minecraft minecraft = Minecraft.getInstance();
                    Objective objective = effectiveSidebar(minecraft);
                    // When there is no sidebar, or it shows a different objective, the vanilla
                    // renderer runs unchanged.
                    if (objective == null || !"rpg_mmr_top".equals(objective.getName())) {
                        original.extractRenderState(graphics, tickCounter);
                        return;
                    }
                    // Until the MMR help topic is unlocked, the rpg_mmr_top sidebar is not drawn
                    // at all, not even by vanilla.
                    if (minecraft.player == null
                            || !ProgressiveHelpAttachments.get(minecraft.player).isUnlocked(HelpTopic.MMR)) {
                        return;
                    }
                    PlayerMmrViewData view = minecraft.player == null
                            ? PlayerMmrViewData.unsynced()
                            : PlayerMmrAttachments.get(minecraft.player);
                    // `&&` binds tighter than `||`, so the schedule check applies only in AUTO
                    // mode. An open inventory, a spyglass in use, or HIDE mode each hide the panel
                    // outright.
                    if (temporarilyHidden(minecraft)
                            || view.visibilityMode() == MmrVisibilityMode.HIDE
                            || view.visibilityMode() == MmrVisibilityMode.AUTO
                                    && !MmrTopDisplaySchedule.isVisible(sessionTicks)) {
                        return;
                    }
                    // For example, a 300x200 GUI counts as too small because its width is below
                    // 320, so the compact panel is used even outside COMPACT mode.
                    boolean screenTooSmall = graphics.guiWidth() < 320 || graphics.guiHeight() < 180;
                    if (view.visibilityMode() == MmrVisibilityMode.COMPACT || screenTooSmall
                            || centeredSidebarWouldCoverStatusBars(graphics, minecraft, objective)) {
                        drawCompact(graphics, minecraft, objective);
                        return;
                    }
                    original.extractRenderState(graphics, tickCounter);
                });
    }

    /**
     * The first tick with a new player UUID only records that UUID and resets the count to 0
     * without incrementing it. The count stops at Long.MAX_VALUE instead of wrapping to a negative
     * value. Being outside a world (no player or no level) clears both fields.
     */
    private static void tickSession(Minecraft minecraft) {
        if (minecraft.player != null && minecraft.level != null) {
            UUID currentPlayerId = minecraft.player.getUUID();
            if (!currentPlayerId.equals(sessionPlayerId)) {
                sessionPlayerId = currentPlayerId;
                sessionTicks = 0L;
                return;
            }
            if (sessionTicks < Long.MAX_VALUE) {
                sessionTicks++;
            }
            return;
        }
        sessionPlayerId = null;
        sessionTicks = 0L;
    }

    /**
     * True while an inventory or creative inventory screen is open, or while the player is
     * actively using a vanilla or silvered spyglass.
     */
    private static boolean temporarilyHidden(Minecraft minecraft) {
        if (minecraft.gui.screen() instanceof InventoryScreen
                || minecraft.gui.screen() instanceof CreativeModeInventoryScreen) {
            return true;
        }
        return minecraft.player != null
                && minecraft.player.isUsingItem()
                && (minecraft.player.getUseItem().is(Items.SPYGLASS)
                || minecraft.player.getUseItem().is(FantasyMineralContent.SILVERED_SPYGLASS));
    }

    /**
     * Follows the sidebar precedence for team colours: if the player's team has a colour, the
     * objective in that colour's display slot wins. Only when that slot is empty does the generic
     * SIDEBAR objective apply. Returns null when not in a world.
     */
    private static Objective effectiveSidebar(Minecraft minecraft) {
        if (minecraft.level == null || minecraft.player == null) {
            return null;
        }
        Scoreboard scoreboard = minecraft.level.getScoreboard();
        Objective objective = null;
        PlayerTeam team = scoreboard.getPlayersTeam(minecraft.player.getScoreboardName());
        if (team != null && team.getColor().isPresent()) {
            objective = scoreboard.getDisplayObjective(team.getColor().get().displaySlot());
        }
        if (objective == null) {
            objective = scoreboard.getDisplayObjective(DisplaySlot.SIDEBAR);
        }
        return objective;
    }

    private static void drawCompact(GuiGraphicsExtractor graphics, Minecraft minecraft, Objective objective) {
        // Top 10 non-hidden entries, ordered by score from highest to lowest; ties are broken by
        // owner name, ignoring case.
        List<PlayerScoreEntry> rows = minecraft.level.getScoreboard()
                .listPlayerScores(objective)
                .stream()
                .filter(entry -> !entry.isHidden())
                .sorted(Comparator.comparingInt(PlayerScoreEntry::value).reversed()
                        .thenComparing(PlayerScoreEntry::owner, String.CASE_INSENSITIVE_ORDER))
                .limit(10L)
                .toList();
        Component title = Component.literal("TOP MMR RPG");
        // A 14 px header plus one 9 px row per entry, plus a small bottom margin. For example, 10
        // rows give 16 + 90 = 106.
        int height = 16 + rows.size() * 9;
        // The lowest y the panel may reach: the GUI height minus the status HUD's reserved bottom
        // area, minus a 5 px gap.
        int hotbarTop = graphics.guiHeight() - StatusHudLayout.reservedHeightFromBottom(graphics.guiWidth()) - 5;
        // The panel needs 18 px of top margin; if it cannot fit above hotbarTop at all, nothing is
        // drawn.
        if (height + 18 > hotbarTop) {
            return;
        }
        // The natural width is the widest of title+8 and, for each row, "rank. name" plus the
        // score plus 13 px of padding and gap. It is then clamped to 80..180 and to the screen
        // width minus 6, and the panel sits 3 px from the right edge.
        int naturalWidth = minecraft.font.width(title) + 8;
        for (int index = 0; index < rows.size(); index++) {
            PlayerScoreEntry row = rows.get(index);
            naturalWidth = Math.max(naturalWidth, minecraft.font.width((index + 1) + ". " + row.owner())
                    + minecraft.font.width(Integer.toString(row.value())) + 13);
        }
        int width = Math.min(Math.min(180, Math.max(80, naturalWidth)), graphics.guiWidth() - 6);
        int x = Math.max(3, graphics.guiWidth() - width - 3);

        // Centred vertically but never above y=18, then pulled up so the bottom stays at
        // hotbarTop. For example, guiHeight 240, height 106 and hotbarTop 200 give centeredY 67
        // and y = min(67, 94) = 67.
        int centeredY = Math.max(18, (graphics.guiHeight() - height) / 2);
        int y = Math.min(centeredY, hotbarTop - height);
        if (y < 18 || y + height > hotbarTop) {
            return;
        }
        // Drawing order sets the layering: background fill, then the panel sprite, then the
        // border, then the text on top.
        graphics.fill(x, y, x + width, y + height, COMPACT_BACKGROUND);
        graphics.blitSprite(
                RenderPipelines.GUI_TEXTURED,
                Identifier.fromNamespaceAndPath("braritec_rpg", "top_mmr_panel"),
                x,
                y,
                width,
                height
        );
        graphics.outline(x, y, width, height, COMPACT_BORDER);
        graphics.text(minecraft.font, title, x + 4, y + 3, COMPACT_TEXT, true);
        for (int index = 0; index < rows.size(); index++) {
            PlayerScoreEntry row = rows.get(index);
            String score = Integer.toString(row.value());
            String prefix = (index + 1) + ". ";
            // The score is right-aligned 4 px from the panel edge. The name gets whatever width
            // remains after the rank prefix and a 4 px gap, and is truncated to fit.
            int scoreX = x + width - 4 - minecraft.font.width(score);
            int nameTextX = x + 4;
            int nameWidth = Math.max(0, scoreX - nameTextX - minecraft.font.width(prefix) - 4);
            String name = ellipsize(minecraft, row.owner(), nameWidth);
            // Rows start 14 px below the panel top and are spaced 9 px apart, matching the height
            // formula above.
            int rowY = y + 14 + index * 9;
            graphics.text(minecraft.font, prefix + name, nameTextX, rowY, 0xFFFFFFFF, false);
            graphics.text(minecraft.font, score, scoreX, rowY, COMPACT_TEXT, true);
        }
    }

    /**
     * Estimates the height of the vanilla centred sidebar as a 13 px header plus 9 px per visible
     * row, at most 10 rows, and checks whether its bottom passes hotbarTop. For example, guiHeight
     * 200 with 10 rows gives an estimate of 103, y = 48 and a bottom of 151, so it overlaps
     * whenever hotbarTop < 151.
     */
    private static boolean centeredSidebarWouldCoverStatusBars(
            GuiGraphicsExtractor graphics,
            Minecraft minecraft,
            Objective objective
    ) {
        long visibleRows = minecraft.level.getScoreboard().listPlayerScores(objective).stream()
                .filter(entry -> !entry.isHidden())
                .limit(10L)
                .count();
        int estimatedHeight = 13 + (int) visibleRows * 9;
        int centeredY = Math.max(18, (graphics.guiHeight() - estimatedHeight) / 2);
        int hotbarTop = graphics.guiHeight() - StatusHudLayout.reservedHeightFromBottom(graphics.guiWidth()) - 5;
        return centeredY + estimatedHeight > hotbarTop;
    }

    /**
     * Returns "" when there is no room at all and the text unchanged when it fits. Otherwise the
     * text is trimmed to maxWidth minus the ellipsis width, and "…" is appended.
     */
    private static String ellipsize(Minecraft minecraft, String value, int maxWidth) {
        if (maxWidth <= 0) {
            return "";
        }
        if (minecraft.font.width(value) <= maxWidth) {
            return value;
        }
        String ellipsis = "…";
        int contentWidth = Math.max(0, maxWidth - minecraft.font.width(ellipsis));
        return minecraft.font.plainSubstrByWidth(value, contentWidth) + ellipsis;
    }

}
