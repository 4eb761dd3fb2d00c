/*
 * Checks the rules the proximity voice relay rests on: frame validation (size, header, private copy),
 * the per-sender rate limit with increasing sequences, and the distance gain curve.
 */
package dev.braritec.rpg.voice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import org.junit.jupiter.api.Test;

class ProximityVoiceRulesTest {
    @Test
    void framesAreCheckedForSizeAndHeaderAndCopied() {
        // A zeroed 404-byte frame passes validation, and the copy must be a different array from
        // the input.
        byte[] frame = new byte[404];
        assertNotSame(frame, VoiceFrameCodec.validatedCopy(frame));
        // Four bytes is too short and 513 too long, so both lengths are refused.
        assertThrows(IllegalArgumentException.class, () -> VoiceFrameCodec.validatedCopy(new byte[4]));
        assertThrows(IllegalArgumentException.class, () -> VoiceFrameCodec.validatedCopy(new byte[513]));
        // The frame keeps its valid 404-byte length, so the refusal comes from changing this one
        // header byte alone.
        frame[2] = 89;
        assertThrows(IllegalArgumentException.class, () -> VoiceFrameCodec.validatedCopy(frame));
    }

    @Test
    void limiterNeedsRisingSequencesAndCapsEachWindow() {
        VoiceRateLimiter limiter = new VoiceRateLimiter();
        UUID speaker = UUID.randomUUID();
        // A 403-byte frame at time 100 with sequence 0 is refused.
        assertFalse(limiter.accept(speaker, 100, 0, 403));
        // Sequences 1 through MAX_FRAMES_PER_SECOND are all accepted at time 100, which fills that
        // window to its cap.
        for (int sequence = 1; sequence <= ProximityVoicePolicy.MAX_FRAMES_PER_SECOND; sequence++) {
            assertTrue(limiter.accept(speaker, 100, sequence, 404));
        }
        // At 119 the full window still refuses another frame, even though sequence 99 is higher.
        assertFalse(limiter.accept(speaker, 119, 99, 404));
        // Time 120 accepts a frame with sequence 100 but not one with sequence 5, so the earlier
        // window has reopened while lower sequences are still refused.
        assertFalse(limiter.accept(speaker, 120, 5, 404));
        assertTrue(limiter.accept(speaker, 120, 100, 404));
    }

    @Test
    void gainIsFullUpCloseAndSilentFromFortyEightBlocks() {
        // Gain is 1 at 4 blocks, about 0.39 at 26, and 0 at 48; a NaN distance also gives 0 rather
        // than NaN.
        assertEquals(1.0F, ProximityVoicePolicy.attenuation(4.0));
        assertEquals(0.39F, ProximityVoicePolicy.attenuation(26.0), 0.01F);
        assertEquals(0.0F, ProximityVoicePolicy.attenuation(48.0));
        assertEquals(0.0F, ProximityVoicePolicy.attenuation(Double.NaN));
    }
}
