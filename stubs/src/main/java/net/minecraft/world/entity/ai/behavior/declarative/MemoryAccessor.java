// Stand-in for Minecraft's net.minecraft.world.entity.ai.behavior.declarative.MemoryAccessor: a handle a declarative behaviour uses to read and write one memory.
package net.minecraft.world.entity.ai.behavior.declarative;

import java.util.Optional;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class MemoryAccessor<F, V> {
    private final Brain<?> brain;
    private final MemoryModuleType<V> memoryType;

    public MemoryAccessor(Brain<?> brain, MemoryModuleType<V> memoryType) {
        this.brain = brain;
        this.memoryType = memoryType;
    }

    public Optional<V> value() {
        return brain.getMemory(memoryType);
    }

    public void set(V value) {
        brain.setMemory(memoryType, value);
    }
}
