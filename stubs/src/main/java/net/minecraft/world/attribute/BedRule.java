// Stand-in for Minecraft's net.minecraft.world.attribute.BedRule: when a bed lets you sleep or set spawn.
package net.minecraft.world.attribute;

import net.minecraft.world.level.Level;

public record BedRule(Rule canSleep, Rule canSetSpawn, boolean destroyOnUse) {
    public boolean canSetSpawn(Level level) {
        return canSetSpawn.test(level);
    }

    public boolean canSleep(Level level) {
        return canSleep.test(level);
    }

    public enum Rule {
        ALWAYS, WHEN_DARK, NEVER;

        public boolean test(Level level) {
            return this == ALWAYS || this == WHEN_DARK && level.isDarkOutside();
        }
    }
}
