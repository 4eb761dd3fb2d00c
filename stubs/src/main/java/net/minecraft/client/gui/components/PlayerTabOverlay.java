// Stand-in for Minecraft's PlayerTabOverlay: keeps the header and footer and draws the listed players between them.
package net.minecraft.client.gui.components;

import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;

public class PlayerTabOverlay {
    private final Minecraft minecraft;
    private Component header;
    private Component footer;

    public PlayerTabOverlay(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Component getNameForDisplay(PlayerInfo info) {
        // Always the profile name, where the game's prefers the tab-list display name and applies
        // team formatting.
        return Component.literal(info.getProfile().name());
    }

    /**
     * The scoreboard and objective arguments are ignored here.
     */
    public void extractRenderState(GuiGraphicsExtractor graphics, int guiWidth, Scoreboard scoreboard, Objective objective) {
        List<PlayerInfo> players = minecraft.getConnection() == null ? List.of() : List.copyOf(minecraft.getConnection().getListedOnlinePlayers());
        int y = 10;
        if (header != null) {
            graphics.fill(0, y - 1, guiWidth, y + 9, Integer.MIN_VALUE);
            graphics.text(minecraft.font, header, 0, y, -1);
            y += 10;
        }
        graphics.fill(0, y - 1, guiWidth, y + players.size() * 9, Integer.MIN_VALUE);
        for (PlayerInfo info : players) {
            graphics.fill(0, y, guiWidth, y + 8, 0x20FFFFFF);
            graphics.text(minecraft.font, getNameForDisplay(info), 0, y, -1);
            y += 9;
        }
        if (footer != null) {
            graphics.fill(0, y, guiWidth, y + 10, Integer.MIN_VALUE);
            graphics.text(minecraft.font, footer, 0, y + 1, -1);
        }
    }
}
