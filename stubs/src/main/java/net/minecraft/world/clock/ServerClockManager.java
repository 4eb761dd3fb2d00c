// Stand-in for Minecraft's server clock manager: one running tick total per world clock, advanced by each server tick.
package net.minecraft.world.clock;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.Holder;

public class ServerClockManager {
    private final Map<Holder<WorldClock>, Instance> instances = new LinkedHashMap<>();

    public Instance getInstance(Holder<WorldClock> clock) {
        return instances.computeIfAbsent(clock, key -> new Instance());
    }

    public void tick() {
        for (Instance instance : instances.values()) instance.totalTicks++;
    }

    public static class Instance {
        private long totalTicks;

        public long totalTicks() {
            return totalTicks;
        }

        public void setTotalTicks(long totalTicks) {
            this.totalTicks = totalTicks;
        }
    }
}
