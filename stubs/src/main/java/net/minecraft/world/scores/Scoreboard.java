// Stand-in for Minecraft's net.minecraft.world.scores.Scoreboard: objectives, scores and teams kept in maps.
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displayObjectives = new EnumMap<>(DisplaySlot.class);
    private final Map<String, Map<Objective, int[]>> scores = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teams = new LinkedHashMap<>();
    private final Map<String, PlayerTeam> teamsByPlayer = new HashMap<>();

    public Objective getObjective(String name) {
        return name == null ? null : objectives.get(name);
    }

    public Collection<Objective> getObjectives() {
        return objectives.values();
    }

    public Objective addObjective(String name, ObjectiveCriteria criteria, Component displayName, ObjectiveCriteria.RenderType renderType,
            boolean displayAutoUpdate, Object numberFormat) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective objective = new Objective(this, name, criteria, displayName, renderType, displayAutoUpdate, numberFormat);
        objectives.put(name, objective);
        onObjectiveAdded(objective);
        return objective;
    }

    public void removeObjective(Objective objective) {
        objectives.remove(objective.getName());
        for (DisplaySlot slot : DisplaySlot.values()) if (displayObjectives.get(slot) == objective) setDisplayObjective(slot, null);
        scores.values().forEach(m -> m.remove(objective));
        onObjectiveRemoved(objective);
    }

    // What a change tells (the server's scoreboard sends it to the players).
    protected void onObjectiveAdded(Objective objective) {
    }

    protected void onObjectiveRemoved(Objective objective) {
    }

    protected void onScoreChanged(String owner, Objective objective, int score) {
    }

    protected void onPlayerScoreRemoved(String owner, Objective objective) {
    }

    public Objective getDisplayObjective(DisplaySlot slot) {
        return displayObjectives.get(slot);
    }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) displayObjectives.remove(slot);
        else displayObjectives.put(slot, objective);
    }

    public ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        int[] cell = scores.computeIfAbsent(holder.getScoreboardName(), k -> new LinkedHashMap<>()).computeIfAbsent(objective, o -> new int[1]);
        return new ScoreAccess() {
            @Override
            public int get() {
                return cell[0];
            }

            @Override
            public void set(int value) {
                cell[0] = value;
                onScoreChanged(holder.getScoreboardName(), objective, value);
            }
        };
    }

    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        Map<Objective, int[]> map = scores.get(holder.getScoreboardName());
        int[] cell = map == null ? null : map.get(objective);
        if (cell == null) return null;
        // Lock state and number format are fixed at false and null in this stub. Minecraft reads
        // both from the stored score.
        return new ReadOnlyScoreInfo() {
            @Override
            public int value() {
                return cell[0];
            }

            @Override
            public boolean isLocked() {
                return false;
            }

            @Override
            public Object numberFormat() {
                return null;
            }
        };
    }

    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        List<PlayerScoreEntry> out = new ArrayList<>();
        scores.forEach((name, map) -> {
            int[] cell = map.get(objective);
            // Each entry carries a null display and a null number format. Minecraft copies both
            // from the stored score.
            if (cell != null) out.add(new PlayerScoreEntry(name, cell[0], null, null));
        });
        return out;
    }

    public void resetSinglePlayerScore(ScoreHolder holder, Objective objective) {
        Map<Objective, int[]> map = scores.get(holder.getScoreboardName());
        if (map != null && map.remove(objective) != null) onPlayerScoreRemoved(holder.getScoreboardName(), objective);
    }

    public PlayerTeam getPlayerTeam(String name) {
        return teams.get(name);
    }

    public Collection<PlayerTeam> getPlayerTeams() {
        return teams.values();
    }

    /**
     * No hook fires for teams here. Minecraft calls onTeamAdded and onTeamRemoved so subclasses
     * can report the change.
     */
    public PlayerTeam addPlayerTeam(String name) {
        if (teams.containsKey(name)) throw new IllegalArgumentException("A team with the name '" + name + "' already exists!");
        PlayerTeam team = new PlayerTeam(this, name);
        teams.put(name, team);
        return team;
    }

    public void removePlayerTeam(PlayerTeam team) {
        teams.remove(team.getName());
        for (String player : List.copyOf(team.getPlayers())) teamsByPlayer.remove(player);
    }

    public boolean addPlayerToTeam(String player, PlayerTeam team) {
        PlayerTeam old = teamsByPlayer.get(player);
        if (old != null) removePlayerFromTeam(player, old);
        teamsByPlayer.put(player, team);
        return team.getPlayers().add(player);
    }

    public void removePlayerFromTeam(String player, PlayerTeam team) {
        if (teamsByPlayer.get(player) != team) throw new IllegalStateException("Player is either on another team or not on any team.");
        teamsByPlayer.remove(player);
        team.getPlayers().remove(player);
    }

    public PlayerTeam getPlayersTeam(String player) {
        return teamsByPlayer.get(player);
    }
}
