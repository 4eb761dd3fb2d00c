/*
 * Lists the abilities an enemy can carry, each with a string id used for serialization and a flag
 * the selector reads to decide whether the ability may be offered. It also answers the questions
 * the selector and the ability service rely on. These are whether an ability works on a mounted
 * rider, whether it needs a direct hit, and whether it conflicts with another.
 */
package dev.braritec.rpg.enemy;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import java.util.Arrays;
import java.util.Optional;

public enum EnemyAbility
{
	BRUTAL_ASCENT("ascenso_brutal", true),
	OVERWHELMING_KNOCKBACK("empuje_abrumador", true),
	FIERY_STRIKE("golpe_igneo", true),
	GRAVITY_CORE("nucleo_gravitatorio", true),
	ALCHEMICAL_FAVOR("favor_alquimico", true),
	CURSED_TOUCH("toque_maldito", true),
	DIMINISHING_LEGACY("legado_decreciente", true),
	KIN_CALL("llamada_de_la_estirpe", true),
	LIGHTNING_DASH("embestida_relampago", true);

	/**
	 * Decodes by id through fromId and encodes back with id. An unknown string becomes a
	 * DataResult error naming the value instead of an exception.
	 */
	public static final Codec<EnemyAbility> CODEC = Codec.STRING
			.comapFlatMap(value -> fromId(value)
					.map(DataResult::success)
					.orElseGet(() -> DataResult.error(() -> "Unknown enemy ability: " + value)),
					EnemyAbility::id);

	private final String id;
	private final boolean alphaFunctional;

	EnemyAbility(String id, boolean alphaFunctional)
	{
		this.id = id;
		this.alphaFunctional = alphaFunctional;
	}

	public String id()
	{
		return this.id;
	}

	public boolean alphaFunctional()
	{
		return this.alphaFunctional;
	}

	public boolean supportsMountedRider()
	{
		return this != LIGHTNING_DASH && this != KIN_CALL;
	}

	public boolean requiresDirectImpact()
	{
		return this == BRUTAL_ASCENT || this == OVERWHELMING_KNOCKBACK || this == FIERY_STRIKE || this == CURSED_TOUCH
				|| this == KIN_CALL;
	}

	/**
	 * The check is symmetric. An ability is never compatible with itself, and BRUTAL_ASCENT and
	 * OVERWHELMING_KNOCKBACK exclude each other in either order. Every other pair is compatible.
	 */
	public boolean isCompatibleWith(EnemyAbility other)
	{
		if (this == other)
		{
			return false;
		}

		return (this != BRUTAL_ASCENT || other != OVERWHELMING_KNOCKBACK)
				&& (this != OVERWHELMING_KNOCKBACK || other != BRUTAL_ASCENT);
	}

	/**
	 * A linear scan in declaration order with an exact, case-sensitive match; it returns empty
	 * when nothing matches.
	 */
	public static Optional<EnemyAbility> fromId(String id)
	{
		return Arrays.stream(values()).filter(value -> value.id.equals(id)).findFirst();
	}
}
