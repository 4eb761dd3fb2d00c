/*
 * Holds the EndgameRuntime that the dragon menu uses, through a static slot that install fills.
 */
package dev.braritec.rpg.endgame.dragon;

import dev.braritec.rpg.endgame.EndgameRuntime;

import java.util.Objects;

public final class DragonRematchRuntime {
	private static EndgameRuntime runtime;

	public static void install(EndgameRuntime value) {
		runtime = value;
	}

	public static EndgameRuntime get() {
		// This throws NullPointerException if install has not been called yet.
		return Objects.requireNonNull(runtime);
	}

	private DragonRematchRuntime() {}
}
