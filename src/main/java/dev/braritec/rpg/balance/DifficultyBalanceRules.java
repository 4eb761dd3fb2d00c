/*
 * Holds the constants and pure decision functions for difficulty-based villager conversion, raid
 * waves, home raids and vindicator wood breaking. The functions take plain values rather than
 * entities.
 */
package dev.braritec.rpg.balance;

import net.minecraft.world.Difficulty;

/**
 * Pure balance rules kept free of Minecraft entities.
 */
public final class DifficultyBalanceRules {
	/**
	 * Peaceful disables conversion; every other difficulty converts every time.
	 */
	public static final int PEACEFUL_VILLAGER_CONVERSION_PERCENT = 0;
	public static final int EASY_VILLAGER_CONVERSION_PERCENT = 100;
	public static final int NORMAL_VILLAGER_CONVERSION_PERCENT = 100;
	public static final int HARD_VILLAGER_CONVERSION_PERCENT = 100;
	public static final int EASY_RAID_WAVES = 3;
	public static final int NORMAL_RAID_WAVES = 5;
	public static final int HARD_RAID_WAVES = 7;
	public static final int EASY_FINAL_WAVE_EVOKERS = 1;
	public static final int HOME_RAID_OMEN_TICKS = 600;
	public static final int EASY_VINDICATOR_WOOD_BREAK_TICKS = 80;
	public static final int NORMAL_VINDICATOR_WOOD_BREAK_TICKS = 60;
	public static final int HARD_VINDICATOR_WOOD_BREAK_TICKS = 40;

	private DifficultyBalanceRules() {
	}

	/** Villager conversion chance, in percent, for the given difficulty. */
	public static int villagerConversionPercent(Difficulty difficulty) {
		return switch (difficulty) {
			case PEACEFUL -> PEACEFUL_VILLAGER_CONVERSION_PERCENT;
			case EASY -> EASY_VILLAGER_CONVERSION_PERCENT;
			case NORMAL -> NORMAL_VILLAGER_CONVERSION_PERCENT;
			case HARD -> HARD_VILLAGER_CONVERSION_PERCENT;
		};
	}

	/**
	 * Difficulty handed to vanilla's conversion check: peaceful when conversion is
	 * disabled, hard otherwise.
	 */
	public static Difficulty vanillaVillagerConversionDifficulty(Difficulty difficulty) {
		// Non-zero percentages all map to HARD, so only the 0-versus-100 split reaches vanilla.
		return villagerConversionPercent(difficulty) == 0 ? Difficulty.PEACEFUL : Difficulty.HARD;
	}

	/** True for the final wave of a three-wave (easy) raid. */
	public static boolean addsEasyFinalWaveEvoker(int baseWaveCount, int waveNumber) {
		// A 3-wave raid gives true only on wave 3; 5- and 7-wave raids never do.
		return baseWaveCount == EASY_RAID_WAVES && waveNumber == EASY_RAID_WAVES;
	}

	/** Home raids need a claim owner outside a vanilla village, with raids allowed. */
	public static boolean canArmHomeRaid(Difficulty difficulty, boolean spectator, boolean claimOwner,
			boolean standingInVanillaVillage, boolean raidsEnabled, boolean dimensionAllowsRaids,
			boolean existingRaidAtMaximumOmen) {
		// One false condition is enough to block arming, including an existing raid already at
		// maximum omen.
		return difficulty != Difficulty.PEACEFUL
				&& !spectator
				&& claimOwner
				&& !standingInVanillaVillage
				&& raidsEnabled
				&& dimensionAllowsRaids
				&& !existingRaidAtMaximumOmen;
	}

	/** Ticks a vindicator needs to break structural wood; on peaceful it never does. */
	public static int vindicatorWoodBreakTicks(Difficulty difficulty) {
		return switch (difficulty) {
			// Integer.MAX_VALUE stands for never breaking.
			case PEACEFUL -> Integer.MAX_VALUE;
			case EASY -> EASY_VINDICATOR_WOOD_BREAK_TICKS;
			case NORMAL -> NORMAL_VINDICATOR_WOOD_BREAK_TICKS;
			case HARD -> HARD_VINDICATOR_WOOD_BREAK_TICKS;
		};
	}

	/**
	 * Breaching needs all six conditions. Wood that has a block entity, such as a chest, is always
	 * refused even when tagged as structural.
	 */
	public static boolean canVindicatorBreachWood(boolean activeRaid, boolean holdingAxe, boolean eligibleRaidTarget,
			boolean mobGriefing, boolean taggedStructuralWood, boolean hasBlockEntity) {
		return activeRaid
				&& holdingAxe
				&& eligibleRaidTarget
				&& mobGriefing
				&& taggedStructuralWood
				&& !hasBlockEntity;
	}
}
