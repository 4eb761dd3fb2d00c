// Stand-in for Minecraft's net.minecraft.world.scores.PlayerTeam: a team with its members, colour and rules.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;
import net.minecraft.network.chat.Component;

public class PlayerTeam {
    private final Scoreboard scoreboard;
    private final String name;
    private final Set<String> players = new LinkedHashSet<>();
    private Component displayName;
    private Optional<TeamColor> color = Optional.empty();
    private boolean allowFriendlyFire = true;
    private boolean seeFriendlyInvisibles = true;

    public PlayerTeam(Scoreboard scoreboard, String name) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = Component.literal(name);
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public String getName() {
        return name;
    }

    public Collection<String> getPlayers() {
        return players;
    }

    public Component getDisplayName() {
        return displayName;
    }

    /**
     * The setters only store the value. Minecraft's setters also tell the scoreboard that the team
     * changed.
     */
    public void setDisplayName(Component displayName) {
        this.displayName = displayName;
    }

    public Optional<TeamColor> getColor() {
        return color;
    }

    public void setColor(Optional<TeamColor> color) {
        this.color = color;
    }

    public boolean isAllowFriendlyFire() {
        return allowFriendlyFire;
    }

    public void setAllowFriendlyFire(boolean value) {
        this.allowFriendlyFire = value;
    }

    public boolean canSeeFriendlyInvisibles() {
        return seeFriendlyInvisibles;
    }

    public void setSeeFriendlyInvisibles(boolean value) {
        this.seeFriendlyInvisibles = value;
    }

    public boolean isAlliedTo(PlayerTeam other) {
        return other == this;
    }
}
