// Stand-in for Minecraft's net.minecraft.commands.arguments.selector.EntitySelector: a parsed player name or @s/@p; finds players on the server.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.EntityArgument;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public class EntitySelector {
    private final String name;
    private final boolean self;
    private final boolean nearest;
    private final boolean all;
    private final boolean entities;
    /** The type options: each entity found is of every type named and of none named with !. */
    private final List<net.minecraft.world.entity.EntityType<?>> types = new ArrayList<>();
    private final List<net.minecraft.world.entity.EntityType<?>> notTypes = new ArrayList<>();

    public EntitySelector(String name, boolean self, boolean nearest, boolean all) {
        this(name, self, nearest, all, false);
    }

    public EntitySelector(String name, boolean self, boolean nearest, boolean all, boolean entities) {
        this.name = name;
        this.self = self;
        this.nearest = nearest;
        this.all = all;
        this.entities = entities;
    }

    public void addType(net.minecraft.world.entity.EntityType<?> type, boolean not) {
        (not ? notTypes : types).add(type);
    }

    /** The entities it names: with @e every living entity of the server's levels (of its types), a name that is a UUID that entity, else the players found. */
    public List<? extends Entity> findEntities(CommandSourceStack source) {
        List<Entity> out = new ArrayList<>();
        if (entities) {
            for (ServerLevel level : source.getServer().getAllLevels()) for (Entity entity : level.getAllEntities()) if (entity.isAlive()
                    && types.stream().allMatch(type -> entity.getType() == type) && !notTypes.contains(entity.getType())) out.add(entity);
            return out;
        }
        if (name != null && !self && !nearest && !all && source.getServer().getPlayerList().getPlayerByName(name) == null) {
            try {
                UUID id = UUID.fromString(name);
                for (ServerLevel level : source.getServer().getAllLevels()) {
                    Entity entity = level.getEntity(id);
                    if (entity != null) out.add(entity);
                }
            } catch (IllegalArgumentException notUuid) {
                // neither a player's name nor an entity's UUID: no entity
            }
            return out;
        }
        return findPlayers(source);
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
        // More than one player also gives NO_PLAYERS_FOUND in this stub, while Minecraft rejects
        // such selectors for a single player at parse time with a too-many error.
        if (players.size() != 1) throw EntityArgument.NO_PLAYERS_FOUND.create();
        return players.getFirst();
    }
}
