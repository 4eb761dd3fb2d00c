// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet: a set of feature flag names.
package net.minecraft.world.flag;

import java.util.Set;

public record FeatureFlagSet(Set<String> flags) {
    public boolean isSubsetOf(FeatureFlagSet other) {
        return other.flags.containsAll(flags);
    }

    public boolean contains(String flag) {
        return flags.contains(flag);
    }
}
