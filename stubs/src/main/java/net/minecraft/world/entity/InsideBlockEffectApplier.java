// Stand-in for Minecraft's net.minecraft.world.entity.InsideBlockEffectApplier: an interface entities implement.
package net.minecraft.world.entity;

public interface InsideBlockEffectApplier {
}
