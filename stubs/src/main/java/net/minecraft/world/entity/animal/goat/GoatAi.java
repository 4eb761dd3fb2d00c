// Stand-in for Minecraft's net.minecraft.world.entity.animal.goat.GoatAi: goat brain rules.
package net.minecraft.world.entity.animal.goat;

import net.minecraft.world.entity.ai.memory.MemoryModuleType;

public class GoatAi {
    public static void updateActivity(Goat goat) {
        goat.setAggressive(goat.getBrain().hasMemoryValue(MemoryModuleType.RAM_TARGET));
    }
}
