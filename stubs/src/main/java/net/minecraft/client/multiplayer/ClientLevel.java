// Stand-in for Minecraft's ClientLevel: the level the client sees.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, registryAccess, true);
    }

    private final List<int[]> dirtySections = new ArrayList<>();

    public Iterable<Entity> entitiesForRendering() {
        return getAllEntities();
    }

    public void setSectionRangeDirty(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        dirtySections.add(new int[] {minX, minY, minZ, maxX, maxY, maxZ});
    }

    public List<int[]> dirtySections() {
        return dirtySections;
    }
}
