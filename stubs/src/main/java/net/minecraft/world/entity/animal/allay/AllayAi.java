// Stand-in for Minecraft's net.minecraft.world.entity.animal.allay.AllayAi: allay brain rules.
package net.minecraft.world.entity.animal.allay;

public final class AllayAi {
    private AllayAi() {
    }
}
