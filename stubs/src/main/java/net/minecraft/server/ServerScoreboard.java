// Stand-in for Minecraft's net.minecraft.server.ServerScoreboard: the server's scoreboard; the objectives shown in a display slot, and their scores, are sent to the players as they change and at join.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundResetScorePacket;
import net.minecraft.network.protocol.game.ClientboundSetDisplayObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetObjectivePacket;
import net.minecraft.network.protocol.game.ClientboundSetScorePacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.PlayerScoreEntry;
import net.minecraft.world.scores.Scoreboard;

/**
 * Only objectives and scores reach players from this class; it sends nothing on team changes,
 * unlike the game's ServerScoreboard, which broadcasts team packets.
 */
public class ServerScoreboard extends Scoreboard {
    private final MinecraftServer server;
    /** The objectives the players' clients hold: those shown in a display slot. */
    private final Set<Objective> trackedObjectives = new LinkedHashSet<>();

    public ServerScoreboard(MinecraftServer server) {
        this.server = server;
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        Objective old = getDisplayObjective(slot);
        super.setDisplayObjective(slot, objective);
        if (objective != null && trackedObjectives.add(objective)) broadcastAll(getStartTrackingPackets(objective));
        broadcastAll(List.of(new ClientboundSetDisplayObjectivePacket(slot, objective == null ? null : objective.getName())));
        if (old != null && old != objective && !displayed(old) && trackedObjectives.remove(old))
            broadcastAll(List.of(new ClientboundSetObjectivePacket(old, ClientboundSetObjectivePacket.METHOD_REMOVE)));
    }

    @Override
    protected void onObjectiveRemoved(Objective objective) {
        if (trackedObjectives.remove(objective)) broadcastAll(List.of(new ClientboundSetObjectivePacket(objective, ClientboundSetObjectivePacket.METHOD_REMOVE)));
    }

    @Override
    protected void onScoreChanged(String owner, Objective objective, int score) {
        if (trackedObjectives.contains(objective)) broadcastAll(List.of(new ClientboundSetScorePacket(owner, objective.getName(), score)));
    }

    @Override
    protected void onPlayerScoreRemoved(String owner, Objective objective) {
        if (trackedObjectives.contains(objective)) broadcastAll(List.of(new ClientboundResetScorePacket(owner, objective.getName())));
    }

    /** A joining player's client gets the shown objectives, their scores and the display slots. */
    public void sendScoreboard(ServerPlayer player) {
        // A joining player gets no team packets here, though the game sends it the teams on join.
        if (player.connection == null) return;
        for (Objective objective : trackedObjectives) getStartTrackingPackets(objective).forEach(player.connection::send);
        for (DisplaySlot slot : DisplaySlot.values()) {
            Objective objective = getDisplayObjective(slot);
            if (objective != null) player.connection.send(new ClientboundSetDisplayObjectivePacket(slot, objective.getName()));
        }
    }

    private List<Packet<?>> getStartTrackingPackets(Objective objective) {
        List<Packet<?>> packets = new ArrayList<>();
        packets.add(new ClientboundSetObjectivePacket(objective, ClientboundSetObjectivePacket.METHOD_ADD));
        for (PlayerScoreEntry entry : listPlayerScores(objective)) packets.add(new ClientboundSetScorePacket(entry.owner(), objective.getName(), entry.value()));
        return packets;
    }

    private boolean displayed(Objective objective) {
        for (DisplaySlot slot : DisplaySlot.values()) if (getDisplayObjective(slot) == objective) return true;
        return false;
    }

    private void broadcastAll(List<? extends Packet<?>> packets) {
        if (server.getPlayerList() == null) return;
        for (ServerPlayer player : server.getPlayerList().getPlayers())
            if (player.connection != null) packets.forEach(player.connection::send);
    }
}
