// Stand-in for Minecraft's net.minecraft.world.level.EntityGetter: finds entities and players by box and predicate.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

public interface EntityGetter {
    List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate);

    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate);

    List<? extends Player> players();

    default List<Entity> getEntities(Entity except, AABB box) {
        return getEntities(except, box, entity -> true);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return getEntities(EntityTypeTest.forClass(type), box, predicate);
    }

    default <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, entity -> true);
    }

    default <T extends Entity> boolean hasEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        return !getEntities(test, box, predicate).isEmpty();
    }

    default Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> predicate) {
        Player nearest = null;
        double best = -1.0;
        for (Player player : players()) {
            if (predicate != null && !predicate.test(player)) continue;
            double d = player.distanceToSqr(x, y, z);
            if ((distance < 0.0 || d < distance * distance) && (best < 0.0 || d < best)) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    default Player getNearestPlayer(double x, double y, double z, double distance, boolean creativeOk) {
        return getNearestPlayer(x, y, z, distance, creativeOk ? null : (Predicate<Entity>) entity -> !((Player) entity).isCreative() && !entity.isSpectator());
    }

    default Player getNearestPlayer(Entity entity, double distance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), distance, false);
    }

    default boolean hasNearbyAlivePlayer(double x, double y, double z, double distance) {
        for (Player player : players()) {
            if (player.isAlive() && !player.isSpectator() && player.distanceToSqr(x, y, z) < distance * distance) return true;
        }
        return false;
    }

    default Player getPlayerByUUID(UUID id) {
        for (Player player : players()) {
            if (player.getUUID().equals(id)) return player;
        }
        return null;
    }

    default List<Player> getNearbyPlayers(Predicate<Player> predicate, AABB box) {
        List<Player> result = new ArrayList<>();
        for (Player player : players()) {
            if (box.intersects(player.getBoundingBox()) && predicate.test(player)) result.add(player);
        }
        return result;
    }

    /**
     * This stub always returns an empty list. Minecraft returns the shapes of nearby entities the
     * given one can collide with, such as boats and shulkers.
     */
    default List<VoxelShape> getEntityCollisions(Entity entity, AABB box) {
        return List.of();
    }
}
