// Stand-in for Geyser's JavaTool: a tool's default mining speed, creative breaking and per-block speed rules.
package org.geysermc.geyser.api.item.custom.v2.component.java;

import java.util.ArrayList;
import java.util.List;
import org.geysermc.geyser.api.util.Holders;

public record JavaTool(float defaultMiningSpeed, boolean canDestroyBlocksInCreative, List<Rule> rules) {
    public static Builder builder() {
        return new Builder();
    }

    public record Rule(Holders blocks, float speed) {
        public static Rule of(Holders blocks, float speed) {
            return new Rule(blocks, speed);
        }
    }

    public static class Builder {
        private float defaultMiningSpeed = 1.0F;
        private boolean canDestroyBlocksInCreative = true;
        private final List<Rule> rules = new ArrayList<>();

        public Builder defaultMiningSpeed(float speed) {
            this.defaultMiningSpeed = speed;
            return this;
        }

        public Builder canDestroyBlocksInCreative(boolean canDestroy) {
            this.canDestroyBlocksInCreative = canDestroy;
            return this;
        }

        public Builder rule(Rule rule) {
            rules.add(rule);
            return this;
        }

        public JavaTool build() {
            return new JavaTool(defaultMiningSpeed, canDestroyBlocksInCreative, List.copyOf(rules));
        }
    }
}
