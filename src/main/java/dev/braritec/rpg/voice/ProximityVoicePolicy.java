/*
 * Holds the fixed limits shared by the voice server and rate limiter, plus the curve that turns
 * distance into gain.
 */
package dev.braritec.rpg.voice;

/** Fixed proximity voice limits: range, frame rate, fan-out and gain curve. */
public final class ProximityVoicePolicy {
    public static final double FULL_VOLUME_DISTANCE = 4.0D;
    public static final double MAX_DISTANCE = 48.0D;
    public static final double MAX_DISTANCE_SQUARED = MAX_DISTANCE * MAX_DISTANCE;

    /** Maximum frames accepted from one speaker per 20-tick window. */
    public static final int MAX_FRAMES_PER_SECOND = 24;

    /** Maximum number of listeners each frame is forwarded to. */
    public static final int MAX_RECIPIENTS_PER_FRAME = 32;

    /** Bound on frames held for playback. */
    public static final int MAX_QUEUED_FRAMES = 4;

    private ProximityVoicePolicy() {
    }

    /** Gain curve: full volume up to 4 blocks, silent at 48 blocks and beyond. */
    public static float attenuation(double distance) {
        // NaN, infinite, or out-of-range distances are silent.
        if (!Double.isFinite(distance) || distance >= MAX_DISTANCE) return 0.0f;
        if (distance <= FULL_VOLUME_DISTANCE) return 1.0f;

        // Between 4 and 48 blocks, the remaining fraction is raised to 1.35, so gain falls faster
        // than linearly. At 26 blocks, normalized is 22/44 = 0.5 and the gain is about 0.39.
        double normalized = (MAX_DISTANCE - distance) / (MAX_DISTANCE - FULL_VOLUME_DISTANCE);
        return (float) Math.pow(Math.max(0.0D, normalized), 1.35D);
    }
}
