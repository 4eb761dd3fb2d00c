// Stand-in for Minecraft's net.minecraft.server.level.ServerEntity: the tracker that sends one entity to players.
package net.minecraft.server.level;

import net.minecraft.world.entity.Entity;

public class ServerEntity {
    private final ServerLevel level;
    private final Entity entity;

    public ServerEntity(ServerLevel level, Entity entity) {
        this.level = level;
        this.entity = entity;
    }

    public ServerLevel level() {
        return level;
    }

    public Entity entity() {
        return entity;
    }
}
