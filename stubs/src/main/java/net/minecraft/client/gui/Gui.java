// Stand-in for Minecraft's in-game GUI: holds the open screen, the HUD, overlay and toasts.
package net.minecraft.client.gui;

import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.PauseScreen;
import net.minecraft.client.gui.screens.Screen;

public class Gui {
    private final Minecraft minecraft;
    public final Hud hud = new Hud();
    private final ToastManager toastManager = new ToastManager();
    private Screen screen;
    private Overlay overlay;

    private final net.minecraft.client.gui.components.PlayerTabOverlay tabList;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
        this.tabList = new net.minecraft.client.gui.components.PlayerTabOverlay(minecraft);
    }

    /** The tab list, drawn while the player list key is held. */
    public net.minecraft.client.gui.components.PlayerTabOverlay getTabList() {
        return tabList;
    }

    public Screen screen() {
        return screen;
    }

    public Overlay overlay() {
        return overlay;
    }

    public void setOverlay(Overlay overlay) {
        this.overlay = overlay;
    }

    public ToastManager toastManager() {
        return toastManager;
    }

    public void setScreen(Screen next) {
        if (screen != null && screen != next) {
            ScreenEvents.remove(screen).invoker().onRemove(screen);
            screen.removed();
        }
        // A null screen is kept as given, while Minecraft's own setScreen puts up the title screen
        // when no level is loaded.
        screen = next;
        if (next != null) {
            next.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    public void setPauseScreen(boolean showMenu, boolean pauseOnly) {
        setScreen(new PauseScreen(showMenu));
    }

    /** The scoreboard sidebar (the vanilla HUD element): the objective shown for the player's team colour, else in the sidebar slot. */
    public void extractScoreboardSidebar(GuiGraphicsExtractor graphics, net.minecraft.client.DeltaTracker delta) {
        if (minecraft.level == null || minecraft.player == null) return;
        net.minecraft.world.scores.Scoreboard scoreboard = minecraft.level.getScoreboard();
        net.minecraft.world.scores.Objective objective = null;
        net.minecraft.world.scores.PlayerTeam team = scoreboard.getPlayersTeam(minecraft.player.getScoreboardName());
        if (team != null && team.getColor().isPresent()) objective = scoreboard.getDisplayObjective(team.getColor().get().displaySlot());
        if (objective == null) objective = scoreboard.getDisplayObjective(net.minecraft.world.scores.DisplaySlot.SIDEBAR);
        if (objective != null) displayScoreboardSidebar(graphics, objective);
    }

    /** Draws the objective's title over its 15 highest shown scores (names left, scores right), at the right edge, centred in height. */
    private void displayScoreboardSidebar(GuiGraphicsExtractor graphics, net.minecraft.world.scores.Objective objective) {
        java.util.List<net.minecraft.world.scores.PlayerScoreEntry> rows = minecraft.level.getScoreboard().listPlayerScores(objective).stream()
            .filter(entry -> !entry.isHidden())
            .sorted(java.util.Comparator.comparingInt(net.minecraft.world.scores.PlayerScoreEntry::value).reversed()
                .thenComparing(net.minecraft.world.scores.PlayerScoreEntry::owner, String.CASE_INSENSITIVE_ORDER))
            .limit(15).toList();
        net.minecraft.client.gui.Font font = minecraft.font;
        int width = font.width(objective.getDisplayName());
        for (net.minecraft.world.scores.PlayerScoreEntry row : rows) width = Math.max(width, font.width(row.owner() + ": ") + font.width(Integer.toString(row.value())));
        int bottom = graphics.guiHeight() / 2 + rows.size() * 9 / 3;
        int left = graphics.guiWidth() - width - 3;
        int top = bottom - rows.size() * 9;
        graphics.fill(left - 2, top - 10, left + width + 2, bottom, 0x66000000);
        graphics.text(font, objective.getDisplayName(), left + (width - font.width(objective.getDisplayName())) / 2, top - 9, -1, false);
        for (int index = 0; index < rows.size(); index++) {
            net.minecraft.world.scores.PlayerScoreEntry row = rows.get(index);
            String score = Integer.toString(row.value());
            graphics.text(font, row.owner(), left, top + index * 9, -1, false);
            graphics.text(font, score, left + width - font.width(score), top + index * 9, 0xFFFF5555, false);
        }
    }
}
