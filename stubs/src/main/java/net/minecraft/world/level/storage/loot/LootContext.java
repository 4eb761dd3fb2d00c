// Stand-in for Minecraft's net.minecraft.world.level.storage.loot.LootContext: a loot roll's parameters and random source.
package net.minecraft.world.level.storage.loot;

import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

public class LootContext {
    private final LootParams params;
    private final RandomSource random;

    public LootContext(LootParams params, RandomSource random) {
        this.params = params;
        this.random = random;
    }

    public ServerLevel getLevel() {
        return params.getLevel();
    }

    public RandomSource getRandom() {
        return random;
    }

    public <T> T getParameter(LootContextParams.Param<T> param) {
        return params.getParameter(param);
    }

    public <T> T getOptionalParameter(LootContextParams.Param<T> param) {
        return params.getOptionalParameter(param);
    }

    public static class Builder {
        private final LootParams params;
        private RandomSource random;

        public Builder(LootParams params) {
            this.params = params;
        }

        public Builder withOptionalRandomSeed(long seed) {
            this.random = RandomSource.create(seed);
            return this;
        }

        public LootContext create(Optional<Identifier> sequence) {
            // The sequence argument is ignored; without a seed, Minecraft uses the level's random
            // sequence of that id when one is given.
            return new LootContext(params, random != null ? random : params.getLevel().getRandom());
        }
    }
}
