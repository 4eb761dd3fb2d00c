/*
 * Picks a reproducible set of abilities for an enemy from a seed and a slot count. Candidates are
 * filtered by the enemy's situation and shuffled with a SplittableRandom built from the seed. A
 * backtracking search then takes the first combination, in shuffled order, whose members are
 * pairwise compatible. The same seed, slot count and flags always yield the same list.
 */
package dev.braritec.rpg.enemy;

import java.util.ArrayList;
import java.util.List;
import java.util.SplittableRandom;

import net.minecraft.world.entity.Mob;

public final class EnemyAbilitySelector
{
	private EnemyAbilitySelector()
	{
	}

	public static List<EnemyAbility> select(long seed, int slots, boolean mountedRider)
	{
		return selectForCapabilities(seed, slots, mountedRider, true);
	}

	public static List<EnemyAbility> selectForMob(
			long seed,
			int slots,
			boolean mountedRider,
			Mob mob)
	{
		return selectForCapabilities(seed, slots, mountedRider, supportsDirectImpact(mob));
	}

	static List<EnemyAbility> selectForCapabilities(
			long seed,
			int slots,
			boolean mountedRider,
			boolean directImpact)
	{
		if (slots < 0)
		{
			throw new IllegalArgumentException("Ability slot count cannot be negative");
		}
		if (slots == 0)
		{
			return List.of();
		}

		List<EnemyAbility> candidates = new ArrayList<>();
		for (EnemyAbility ability : EnemyAbility.values())
		{
			// KIN_CALL is offered only when the slot count equals the legendary rarity's slot
			// count. Mounted riders and mobs unable to land direct hits lose the abilities that
			// need those.
			if (ability.alphaFunctional()
					&& (ability != EnemyAbility.KIN_CALL || slots == EnemyRarity.LEGENDARY.abilitySlots())
					&& (!mountedRider || ability.supportsMountedRider())
					&& (directImpact || !ability.requiresDirectImpact()))
			{
				candidates.add(ability);
			}
		}

		shuffle(candidates, new SplittableRandom(seed));
		List<EnemyAbility> selected = new ArrayList<>(slots);
		if (fill(candidates, 0, slots, selected))
		{
			// An immutable copy is returned, so callers cannot alter the selection.
			return List.copyOf(selected);
		}
		throw new IllegalStateException("Functional Alpha catalog cannot fill " + slots + " compatible slots");
	}

	static boolean supportsDirectImpact(Mob mob)
	{
		return EnemyCombatCapabilities.canTriggerDirectHitAbilities(mob);
	}

	/**
	 * Depth-first backtracking. At each index it first tries including the candidate if it is
	 * compatible with everything chosen so far, then tries skipping it. The second guard prunes
	 * branches that cannot reach the slot count. For example, with 1 selected, 5 candidates, index
	 * 3 and 4 slots, 1+5-3=3<4, so the branch stops.
	 */
	private static boolean fill(List<EnemyAbility> candidates, int index, int slots, List<EnemyAbility> selected)
	{
		if (selected.size() == slots)
		{
			return true;
		}
		if (index >= candidates.size() || selected.size() + candidates.size() - index < slots)
		{
			return false;
		}

		EnemyAbility candidate = candidates.get(index);
		if (selected.stream().allMatch(existing -> existing.isCompatibleWith(candidate)))
		{
			selected.add(candidate);
			if (fill(candidates, index + 1, slots, selected))
			{
				return true;
			}
			// Undoes the inclusion so the skip branch starts from the same selection.
			selected.removeLast();
		}
		return fill(candidates, index + 1, slots, selected);
	}

	/**
	 * Fisher-Yates from the last index down. The input is in enum declaration order, so the result
	 * depends only on the seed and the filter.
	 */
	private static <T> void shuffle(List<T> values, SplittableRandom random)
	{
		for (int index = values.size() - 1; index > 0; index--)
		{
			int swap = random.nextInt(index + 1);
			T previous = values.get(index);
			values.set(index, values.get(swap));
			values.set(swap, previous);
		}
	}
}
