/*
 * Classifies a block state into a siege tier. A fortified block is matched first by its half-unit
 * count from FortificationRules. Anything else falls through to the mod's block tags, then to
 * fixed vanilla block lists, and finally to explosion resistance, so every block gets some tier,
 * with BASIC as the last fallback.
 */
package dev.braritec.rpg.territory;

import dev.braritec.rpg.fortification.FortificationRules;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public final class SiegeTierRules {
	/**
	 * Tags are checked from UNBREAKABLE down to BASIC, so a block in several tags takes the
	 * highest one.
	 */
	public static final TagKey<Block> UNBREAKABLE = tag("siege_unbreakable");
	public static final TagKey<Block> MAXIMUM = tag("siege_maximum");
	public static final TagKey<Block> REINFORCED = tag("siege_reinforced");
	public static final TagKey<Block> SOLID = tag("siege_solid");
	public static final TagKey<Block> BASIC = tag("siege_basic");

	private SiegeTierRules() {
	}

	public static Tier tier(BlockState state) {
		if (FortificationRules.applies(state)) {
			int units = FortificationRules.halfUnits(state);
			// Scans in declaration order. Half-unit values are all distinct, so at most one tier
			// matches. A count with no tier, such as 13 or 0, is not an error: it falls through to
			// the checks below.
			for (Tier tier : Tier.values()) {
				if (tier.requiredHalfUnits() == units) return tier;
			}
		}
		if (state.is(UNBREAKABLE)) return Tier.UNBREAKABLE;
		if (state.is(MAXIMUM)) return Tier.MAXIMUM;
		if (state.is(REINFORCED)) return Tier.REINFORCED;
		if (state.is(SOLID)) return Tier.SOLID;
		if (state.is(BASIC)) return Tier.BASIC;
		Block block = state.getBlock();
		// These lists are only reached when no tag matched, so a tag can move one of these blocks
		// to another tier.
		if (block == Blocks.BEDROCK || block == Blocks.END_PORTAL
			|| block == Blocks.END_PORTAL_FRAME || block == Blocks.NETHER_PORTAL
			|| block == Blocks.REINFORCED_DEEPSLATE) return Tier.UNBREAKABLE;
		if (block == Blocks.OBSIDIAN || block == Blocks.CRYING_OBSIDIAN
			|| block == Blocks.BEACON || block == Blocks.IRON_DOOR
			|| block == Blocks.IRON_TRAPDOOR || block == Blocks.DIAMOND_BLOCK
			|| block == Blocks.EMERALD_BLOCK || block == Blocks.NETHERITE_BLOCK) return Tier.MAXIMUM;
		// The thresholds are inclusive: resistance 6.0 gives REINFORCED, 4.5 gives SOLID and 0.5
		// gives BASIC.
		float resistance = block.getExplosionResistance();
		if (resistance >= 6.0F) return Tier.REINFORCED;
		if (resistance >= 3.0F) return Tier.SOLID;
		return Tier.BASIC;
	}

	private static TagKey<Block> tag(String path) {
		return TagKey.create(Registries.BLOCK,
			Identifier.fromNamespaceAndPath("braritec_rpg", path));
	}

	public enum Tier {
		/**
		 * Each tier holds the half-unit count a fortified block needs. The F constants fill the
		 * other even counts up to 128.
		 */
		BASIC(12), SOLID(24), REINFORCED(36), MAXIMUM(50), F2(2), F4(4),
		F6(6), F8(8), F10(10), F14(14), F16(16), F18(18), F20(20), F22(22),
		F26(26), F28(28), F30(30), F32(32), F34(34), F38(38), F40(40), F42(42),
		F44(44), F46(46), F48(48), F52(52), F54(54), F56(56), F58(58), F60(60),
		F62(62), F64(64), F66(66), F68(68), F70(70), F72(72), F74(74), F76(76),
		F78(78), F80(80), F82(82), F84(84), F86(86), F88(88), F90(90), F92(92),
		F94(94), F96(96), F98(98), F100(100), F102(102), F104(104), F106(106),
		F108(108), F110(110), F112(112), F114(114), F116(116), F118(118),
		F120(120), F122(122), F124(124), F126(126), F128(128),
		UNBREAKABLE(Integer.MAX_VALUE);

		private final int requiredHalfUnits;

		Tier(int requiredHalfUnits) {
			this.requiredHalfUnits = requiredHalfUnits;
		}

		public int requiredHalfUnits() {
			return requiredHalfUnits;
		}
	}
}
