// Stand-in for Minecraft's net.minecraft.world.scores.TeamColor: the sixteen team colours, each with its sidebar slot.
package net.minecraft.world.scores;

public enum TeamColor {
    BLACK, DARK_BLUE, DARK_GREEN, DARK_AQUA, DARK_RED, DARK_PURPLE, GOLD, GRAY, DARK_GRAY, BLUE, GREEN, AQUA, RED, LIGHT_PURPLE, YELLOW, WHITE;

    public DisplaySlot displaySlot() {
        return DisplaySlot.valueOf("TEAM_" + name());
    }
}
