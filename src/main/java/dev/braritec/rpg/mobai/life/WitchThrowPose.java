package dev.braritec.rpg.mobai.life;

/**
 * Getter and setter for whether a witch is preparing a throw.
 */
public interface WitchThrowPose {
	boolean forest$preparingThrow();

	void forest$preparingThrow(boolean preparing);
}
