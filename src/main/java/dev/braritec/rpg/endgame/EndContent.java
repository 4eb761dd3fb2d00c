/*
 * Looks up mod content by path in the braritec_rpg namespace from the built-in registries, fresh
 * on every call.
 */
package dev.braritec.rpg.endgame;

import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public final class EndContent {
	private EndContent() {}
	public static Identifier id(String path) { return Identifier.fromNamespaceAndPath("braritec_rpg", path); }
	public static Item item(String path) { return BuiltInRegistries.ITEM.getValue(id(path)); }
	public static Block generator() { return BuiltInRegistries.BLOCK.getValue(id("challenge_generator")); }
	public static Block block(String path) { return BuiltInRegistries.BLOCK.getValue(id(path)); }
	/**
	 * The cast expects the registered particle to be a SimpleParticleType.
	 */
	public static SimpleParticleType particle(String path) { return (SimpleParticleType) BuiltInRegistries.PARTICLE_TYPE.getValue(id(path)); }
	/**
	 * Indexes 0 to 2 match the sigil indexes that EndEchoCompassItem checks with hasSigil. Any
	 * other index throws.
	 */
	public static Item sigil(int index) {
		return item(switch (index) {
			case 0 -> "chorus_sigil";
			case 1 -> "resonance_sigil";
			case 2 -> "obsidian_sigil";
			default -> throw new IllegalArgumentException("Invalid sigil");
		});
	}
}
