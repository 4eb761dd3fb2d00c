/*
 * Lists the microphones the operating system offers through javax.sound.sampled. A device is any
 * mixer that can hand out a TargetDataLine in the voice capture format: 16 kHz, 16-bit signed,
 * mono, little-endian, the layout PushToTalkCapture reads. When at least one such mixer exists the
 * list starts with the system default entry (id "default") followed by each mixer by name; with
 * none, or when the audio system cannot be queried at all, the list is empty. Ids are the mixer
 * names passed through sanitizeId, which is also what the settings store applies to saved values,
 * so a stored id and a discovered one compare equal.
 */
package dev.braritec.rpg.client.voice;

import dev.braritec.rpg.BraritecRpgMod;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.TargetDataLine;

/** Discovery of capture devices able to record voice frames. */
public final class VoiceInputDeviceCatalog {
    /** 16 kHz, 16-bit, mono, signed, little-endian: the PCM that voice frames are encoded from. */
    public static final AudioFormat CAPTURE_FORMAT = new AudioFormat(16_000.0f, 16, 1, true, false);
    /** Longest id kept; longer mixer names are cut to this length. */
    private static final int MAX_ID_LENGTH = 128;

    private VoiceInputDeviceCatalog() {
    }

    /**
     * One selectable microphone. The system default entry has the id "default" and no name of its
     * own, so screens show it with their own label.
     */
    public record InputDevice(String id, boolean systemDefault, String displayName) {
    }

    /**
     * Queries every mixer for a capture line in the given format. Mixers whose names sanitize to
     * an id already listed are skipped, so every id in the result is unique.
     */
    public static List<InputDevice> discover(AudioFormat format) {
        DataLine.Info wanted = new DataLine.Info(TargetDataLine.class, format);
        List<InputDevice> devices = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        try {
            for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                Mixer mixer;
                try {
                    mixer = AudioSystem.getMixer(info);
                } catch (RuntimeException unavailable) {
                    continue;
                }
                if (!supports(mixer, wanted)) {
                    continue;
                }
                String id = sanitizeId(info.getName());
                // "default" is reserved for the system default entry added below.
                if (id.equals("default") || !seen.add(id)) {
                    continue;
                }
                devices.add(new InputDevice(id, false, displayName(info)));
            }
        } catch (RuntimeException | LinkageError failure) {
            BraritecRpgMod.LOGGER.warn("No se pudieron enumerar los micrófonos.", failure);
            return List.of();
        }
        boolean anyCapture = !devices.isEmpty() || supportsDefault(wanted);
        if (!anyCapture) {
            return List.of();
        }
        devices.addFirst(new InputDevice("default", true, "default"));
        return List.copyOf(devices);
    }

    /**
     * Turns any stored or discovered value into a safe id: control characters are removed,
     * surrounding spaces trimmed and the result cut to 128 characters. Null or blank values become
     * "default".
     */
    public static String sanitizeId(String id) {
        if (id == null) {
            return "default";
        }
        StringBuilder clean = new StringBuilder(Math.min(id.length(), MAX_ID_LENGTH));
        id.codePoints()
                .filter(codePoint -> !Character.isISOControl(codePoint))
                .forEach(clean::appendCodePoint);
        String trimmed = clean.toString().strip();
        if (trimmed.isEmpty()) {
            return "default";
        }
        if (trimmed.length() > MAX_ID_LENGTH) {
            // Cut on a code point boundary so a surrogate pair is never split.
            trimmed = trimmed.substring(0, trimmed.offsetByCodePoints(0,
                    trimmed.codePointCount(0, MAX_ID_LENGTH))).strip();
        }
        return trimmed;
    }

    private static boolean supports(Mixer mixer, Line.Info wanted) {
        try {
            return mixer.isLineSupported(wanted);
        } catch (RuntimeException unsupported) {
            return false;
        }
    }

    private static boolean supportsDefault(Line.Info wanted) {
        try {
            return AudioSystem.isLineSupported(wanted);
        } catch (RuntimeException unsupported) {
            return false;
        }
    }

    /**
     * Name plus description when the driver gives a distinct one, for example
     * "Mic (USB) - Direct Audio Device".
     */
    private static String displayName(Mixer.Info info) {
        String name = info.getName() == null ? "" : info.getName().strip();
        String description = info.getDescription() == null ? "" : info.getDescription().strip();
        if (description.isEmpty() || description.equalsIgnoreCase(name)) {
            return name;
        }
        return name + " - " + description;
    }
}
