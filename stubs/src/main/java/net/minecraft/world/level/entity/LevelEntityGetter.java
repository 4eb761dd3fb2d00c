// Stand-in for Minecraft's net.minecraft.world.level.entity.LevelEntityGetter: looks up a level's entities by id, uuid, class and box.
package net.minecraft.world.level.entity;

import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Function;
import net.minecraft.util.Continuation;
import net.minecraft.world.phys.AABB;

public interface LevelEntityGetter<T> {
    T get(int id);

    T get(UUID uuid);

    Iterable<T> getAll();

    <U extends T> void get(EntityTypeTest<T, U> test, AABB box, Function<U, Continuation> consumer);

    void get(AABB box, Consumer<T> consumer);
}
