/*
 * Checks the shape of an encoded voice frame before either voice payload keeps it. A frame is one
 * IMA ADPCM block: a four-byte header (little-endian 16-bit starting sample, step index 0 to 88,
 * one reserved byte) followed by packed 4-bit samples. The check bounds the frame at the
 * same 512 bytes the payload codecs read, rejects a header no decoder could start from, and
 * returns a private copy so later changes to the caller's array cannot reach the payload.
 */
package dev.braritec.rpg.voice;

/** Shape validation for ADPCM voice frames carried by the voice payloads. */
public final class VoiceFrameCodec {
    /** Same cap as readByteArray(512) in both payload codecs. */
    private static final int MAX_FRAME_BYTES = 512;
    /** Predictor sample, step index and reserved byte. */
    private static final int HEADER_BYTES = 4;
    /** Last index of the 89-entry IMA ADPCM step table. */
    private static final int MAX_STEP_INDEX = 88;

    private VoiceFrameCodec() {
    }

    /**
     * Returns a copy of the frame, or throws IllegalArgumentException for a null frame, a frame
     * with no samples after the header, a frame longer than 512 bytes, or a malformed header.
     * Decoding goes through the payload constructors, so a bad frame fails the packet.
     */
    public static byte[] validatedCopy(byte[] encodedFrame) {
        if (encodedFrame == null) throw new IllegalArgumentException("Voice frame cannot be null");
        if (encodedFrame.length <= HEADER_BYTES || encodedFrame.length > MAX_FRAME_BYTES) {
            throw new IllegalArgumentException("Invalid voice frame size");
        }
        // The copy is taken first, so the checks below read bytes nobody else can change.
        byte[] copy = encodedFrame.clone();
        int stepIndex = copy[2] & 0xFF;
        if (stepIndex > MAX_STEP_INDEX) {
            throw new IllegalArgumentException("Invalid voice frame header");
        }
        return copy;
    }
}
