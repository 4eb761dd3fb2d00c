// Stand-in for Minecraft's net.minecraft.world.entity.Leashable: an entity that can be leashed to a holder.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.player.Player;

public interface Leashable {
    /**
     * Abstract here, while the game derives the holder from leash data.
     */
    Entity getLeashHolder();

    default boolean isLeashed() {
        return getLeashHolder() != null;
    }

    static List<Leashable> leashableLeashedTo(Player player) {
        List<Leashable> leashed = new ArrayList<>();
        for (Entity entity : player.level().getEntitiesOfClass(Entity.class, player.getBoundingBox().inflate(32.0), e -> e instanceof Leashable l && l.getLeashHolder() == player)) {
            leashed.add((Leashable) entity);
        }
        return leashed;
    }
}
