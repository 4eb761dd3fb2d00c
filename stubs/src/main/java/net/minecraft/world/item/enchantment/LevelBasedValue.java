// Stand-in for Minecraft's net.minecraft.world.item.enchantment.LevelBasedValue: a value that depends on enchantment level.
package net.minecraft.world.item.enchantment;

public interface LevelBasedValue {
    float calculate(int level);

    record Linear(float base, float perLevelAboveFirst) implements LevelBasedValue {
        @Override
        public float calculate(int level) {
            return base + perLevelAboveFirst * (level - 1);
        }
    }

    record LevelsSquared(float added) implements LevelBasedValue {
        @Override
        public float calculate(int level) {
            return level * level + added;
        }
    }
}
