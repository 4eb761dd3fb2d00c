// Stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector: a parsed player name or @s/@p; finds players on the server.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String name;
    private final boolean self;
    private final boolean nearest;
    private final boolean all;

    public EntitySelector(String name, boolean self, boolean nearest, boolean all) {
        this.name = name;
        this.self = self;
        this.nearest = nearest;
        this.all = all;
    }

    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> out = new ArrayList<>();
        if (self) {
            if (source.getEntity() instanceof ServerPlayer player) out.add(player);
        } else if (nearest) {
            ServerPlayer best = null;
            double bestDistance = Double.MAX_VALUE;
            for (ServerPlayer player : source.getServer().getPlayerList().getPlayers()) {
                double d = player.position().distanceToSqr(source.getPosition());
                if (d < bestDistance) {
                    bestDistance = d;
                    best = player;
                }
            }
            if (best != null) out.add(best);
        } else if (all) {
            out.addAll(source.getServer().getPlayerList().getPlayers());
        } else {
            ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(name);
            if (player != null) out.add(player);
        }
        return out;
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return players.getFirst();
    }
}
