package dev.braritec.rpg.mobai.life;

/**
 * Getter and setter pair for a squire's render pose byte.
 */
public interface SquirePose {
	byte forest$squireRenderPose();

	void forest$squireRenderPose(byte pose);
}
