// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.declarative.BehaviorBuilder: builds declarative brain behaviours that read memories.
package net.minecraft.world.entity.ai.behavior.declarative;

public class BehaviorBuilder<E, M> {
    public static class Instance<E> {
        public <V> V get(MemoryAccessor<?, V> accessor) {
            return accessor.value().orElseThrow();
        }
    }
}
