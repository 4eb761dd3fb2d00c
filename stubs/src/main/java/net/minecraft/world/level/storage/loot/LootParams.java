// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootParams: the level and parameters of a loot roll.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class LootParams {
    private final ServerLevel level;
    private final Map<LootContextParams.Param<?>, Object> params;

    public LootParams(ServerLevel level, Map<LootContextParams.Param<?>, Object> params) {
        this.level = level;
        this.params = Map.copyOf(params);
    }

    public ServerLevel getLevel() {
        return level;
    }

    @SuppressWarnings("unchecked")
    public <T> T getParameter(LootContextParams.Param<T> param) {
        Object value = params.get(param);
        // Throws IllegalArgumentException in this stub, where Minecraft throws
        // NoSuchElementException for a missing parameter.
        if (value == null) throw new IllegalArgumentException("No parameter " + param.name());
        return (T) value;
    }

    @SuppressWarnings("unchecked")
    public <T> T getOptionalParameter(LootContextParams.Param<T> param) {
        return (T) params.get(param);
    }

    public boolean hasParameter(LootContextParams.Param<?> param) {
        return params.containsKey(param);
    }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParams.Param<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) {
            this.level = level;
        }

        public ServerLevel getLevel() {
            return level;
        }

        public <T> Builder withParameter(LootContextParams.Param<T> param, T value) {
            params.put(param, value);
            return this;
        }

        public <T> Builder withOptionalParameter(LootContextParams.Param<T> param, T value) {
            if (value == null) params.remove(param);
            else params.put(param, value);
            return this;
        }

        @SuppressWarnings("unchecked")
        public <T> T getOptionalParameter(LootContextParams.Param<T> param) {
            return (T) params.get(param);
        }

        public <T> T getParameter(LootContextParams.Param<T> param) {
            return new LootParams(level, params).getParameter(param);
        }

        public LootParams create(Set<LootContextParams.Param<?>> required) {
            // Checks only that the required parameters are present; Minecraft also rejects
            // parameters that the set does not allow.
            for (LootContextParams.Param<?> param : required) {
                if (!params.containsKey(param)) throw new IllegalArgumentException("Missing required parameter " + param.name());
            }
            return new LootParams(level, params);
        }
    }
}
