/*
 * Maps the sixteen vanilla scoreboard colors to lowercase string ids, which are what teams store
 * and commands accept. Each constant also builds its own translation key from that id.
 */
package dev.braritec.rpg.team;

import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.world.scores.TeamColor;

public enum RpgTeamColor {
    BLACK("black", TeamColor.BLACK), DARK_BLUE("dark_blue", TeamColor.DARK_BLUE),
    DARK_GREEN("dark_green", TeamColor.DARK_GREEN), DARK_AQUA("dark_aqua", TeamColor.DARK_AQUA),
    DARK_RED("dark_red", TeamColor.DARK_RED), DARK_PURPLE("dark_purple", TeamColor.DARK_PURPLE),
    GOLD("gold", TeamColor.GOLD), GRAY("gray", TeamColor.GRAY), DARK_GRAY("dark_gray", TeamColor.DARK_GRAY),
    BLUE("blue", TeamColor.BLUE), GREEN("green", TeamColor.GREEN), AQUA("aqua", TeamColor.AQUA),
    RED("red", TeamColor.RED), LIGHT_PURPLE("light_purple", TeamColor.LIGHT_PURPLE),
    YELLOW("yellow", TeamColor.YELLOW), WHITE("white", TeamColor.WHITE);

    private final String id;
    private final TeamColor vanillaColor;
    RpgTeamColor(String id, TeamColor vanillaColor) { this.id = id; this.vanillaColor = vanillaColor; }
    public String id() { return id; }
    public TeamColor vanillaColor() { return vanillaColor; }
    /**
     * The key is the id appended to a fixed prefix, so adding a constant also needs a matching
     * translation entry.
     */
    public String translationKey() { return "clan_table.braritec_rpg.color." + id; }
    /**
     * Returns empty for null or an unknown id. The input is lowercased with Locale.ROOT, so
     * "Dark_Red" resolves to DARK_RED whatever the server's default locale is.
     */
    public static Optional<RpgTeamColor> fromId(String id) {
        if (id == null) return Optional.empty();
        String normalized = id.toLowerCase(Locale.ROOT);
        return Arrays.stream(RpgTeamColor.values()).filter(color -> color.id.equals(normalized)).findFirst();
    }
}
