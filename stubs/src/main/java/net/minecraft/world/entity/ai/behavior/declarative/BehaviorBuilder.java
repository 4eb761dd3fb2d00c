// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.declarative.BehaviorBuilder: builds declarative brain behaviours that read memories.
package net.minecraft.world.entity.ai.behavior.declarative;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class BehaviorBuilder<E, M> {
    public static class Instance<E> {
        public <V> V get(MemoryAccessor<?, V> accessor) {
            return accessor.value().orElseThrow();
        }

        private final Brain<?> brain;
        private final List<MemoryAccessor<?, ?>> required = new ArrayList<>();

        Instance(Brain<?> brain) {
            this.brain = brain;
        }

        public <V> MemoryAccessor<?, V> present(MemoryModuleType<V> type) {
            MemoryAccessor<?, V> accessor = new MemoryAccessor<>(brain, type);
            required.add(accessor);
            return accessor;
        }

        public <V> MemoryAccessor<?, V> registered(MemoryModuleType<V> type) {
            return new MemoryAccessor<>(brain, type);
        }

        public <A, B, T> T apply(MemoryAccessor<?, A> first, MemoryAccessor<?, B> second, BiFunction<MemoryAccessor<?, A>, MemoryAccessor<?, B>, T> build) {
            return build.apply(first, second);
        }

        boolean ready() {
            return required.stream().allMatch(accessor -> accessor.value().isPresent());
        }
    }

    public static <E extends LivingEntity> Trigger<E> create(Function<Instance<E>, Trigger<E>> build) {
        return (level, entity, gameTime) -> {
            // A fresh Instance and step are built on every call, bound to this entity's brain,
            // whereas Minecraft builds the behaviour once when create is called.
            Instance<E> instance = new Instance<>(entity.getBrain());
            Trigger<E> trigger = build.apply(instance);
            return instance.ready() && trigger.trigger(level, entity, gameTime);
        };
    }
}
