// Stand-in for Minecraft's net.minecraft.world.entity.ai.Brain: keeps a mob's memories and active activities.
package net.minecraft.world.entity.ai;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.schedule.Activity;

public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Object> memories = new HashMap<>();
    private final Map<MemoryModuleType<?>, Long> expiries = new HashMap<>();
    private final Set<Activity> activeActivities = new HashSet<>();

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        return Optional.ofNullable((U) memories.get(type));
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return memories.get(type) != null;
    }

    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (value == null) eraseMemory(type);
        else memories.put(type, value);
        expiries.remove(type);
    }

    public <U> void setMemory(MemoryModuleType<U> type, Optional<? extends U> value) {
        setMemory(type, value.orElse(null));
    }

    public <U> void setMemoryWithExpiry(MemoryModuleType<U> type, U value, long ticks) {
        setMemory(type, value);
        expiries.put(type, ticks);
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        memories.remove(type);
        expiries.remove(type);
    }

    public boolean isActive(Activity activity) {
        return activeActivities.contains(activity);
    }

    /**
     * Does nothing here; the game stops every running behaviour.
     */
    public void stopAll(ServerLevel level, E entity) {
    }

    /**
     * Only counts expiries down and drops expired memories; the game also ticks sensors and
     * behaviours.
     */
    public void tick(ServerLevel level, E entity) {
        expiries.replaceAll((type, left) -> left - 1);
        expiries.entrySet().removeIf(entry -> {
            if (entry.getValue() > 0) return false;
            memories.remove(entry.getKey());
            return true;
        });
    }
}
