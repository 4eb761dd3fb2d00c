/*
 * Client side of proximity voice. A push-to-talk key mapping starts microphone capture through
 * PushToTalkCapture while it is held in a world whose server accepts voice frames, and stops it on
 * release. Each captured frame of 800 samples (50 ms at 16 kHz) is encoded as one IMA ADPCM block
 * of 404 bytes, the size the server's rate limiter accepts, and sent on the client thread with a
 * strictly increasing sequence. Frames routed back by the server are decoded on the client thread,
 * scaled by the distance gain of ProximityVoicePolicy from the local player's eyes to the speaker,
 * and handed to one playback line per speaker, each fed by its own daemon thread from a queue of
 * at most four frames (the oldest is dropped when full). Speakers silent for five seconds release
 * their line. Disconnecting stops capture, closes every line and restarts the sequence, because
 * the server forgets the sender's history on disconnect.
 */
package dev.braritec.rpg.client.voice;

import com.mojang.blaze3d.platform.InputConstants;

import dev.braritec.rpg.BraritecRpgMod;
import dev.braritec.rpg.voice.ProximityVoicePolicy;
import dev.braritec.rpg.voice.PushToTalkCapture;
import dev.braritec.rpg.voice.VoiceFrameClientboundPayload;
import dev.braritec.rpg.voice.VoiceFrameServerboundPayload;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

/** Push-to-talk capture, frame sending and positional playback of nearby speakers. */
public final class ProximityVoiceClient {
    /** 50 ms at 16 kHz; 800 four-bit codes fill the 400 bytes after the header. */
    private static final int SAMPLES_PER_FRAME = 800;
    private static final int HEADER_BYTES = 4;
    private static final int FRAME_BYTES = HEADER_BYTES + SAMPLES_PER_FRAME / 2;
    /** GLFW code of the V key, the default push-to-talk binding. */
    private static final int DEFAULT_KEY = 86;
    /** A speaker with no frame for this long releases its playback line. */
    private static final long SPEAKER_IDLE_MILLIS = 5_000L;
    /** A sequence this far below the last one heard means the speaker reconnected. */
    private static final int SEQUENCE_RESTART_GAP = 200;

    private static final int[] INDEX_TABLE = {
            -1, -1, -1, -1, 2, 4, 6, 8,
            -1, -1, -1, -1, 2, 4, 6, 8
    };
    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
    };

    private static final PushToTalkCapture CAPTURE = new PushToTalkCapture(
            VoiceInputDeviceCatalog.CAPTURE_FORMAT, SAMPLES_PER_FRAME,
            ProximityVoiceClient::openInput, ProximityVoiceClient::encode);
    private static final Map<UUID, Speaker> SPEAKERS = new ConcurrentHashMap<>();

    private static boolean initialized;
    private static KeyMapping pushToTalk;
    /** Next sequence to send; touched only on the client thread. */
    private static int sequence;
    /** Set when capture failed while the key was held, so it is not retried until release. */
    private static volatile boolean failedWhileHeld;
    /** Step index carried from one encoded frame to the next; touched only by the capture worker. */
    private static int encoderStepIndex;

    private ProximityVoiceClient() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        pushToTalk = KeyMappingHelper.registerKeyMapping(new KeyMapping(
                "key.braritec_rpg.voice_push_to_talk",
                InputConstants.Type.KEYBOARD,
                DEFAULT_KEY,
                KeyMapping.Category.MULTIPLAYER));
        ClientPlayNetworking.registerGlobalReceiver(VoiceFrameClientboundPayload.TYPE,
                (payload, context) -> {
                    var source = context.client().getConnection();
                    context.client().execute(() -> {
                        if (source != null && source == context.client().getConnection()) {
                            receive(context.client(), payload);
                        }
                    });
                });
        ClientTickEvents.END_CLIENT_TICK.register(ProximityVoiceClient::tick);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    /**
     * Called after the player picks another microphone. A running capture is stopped, and the next
     * tick starts it again on the new device if the key is still held.
     */
    public static void inputDeviceChanged() {
        failedWhileHeld = false;
        if (CAPTURE.running()) {
            CAPTURE.stop();
        }
    }

    private static void tick(Minecraft client) {
        boolean held = pushToTalk != null && pushToTalk.isDown();
        if (!held) {
            failedWhileHeld = false;
        }
        boolean talk = held && !failedWhileHeld && client.player != null && client.getConnection() != null
                && ClientPlayNetworking.canSend(VoiceFrameServerboundPayload.TYPE);
        if (talk && !CAPTURE.running()) {
            encoderStepIndex = 0;
            CAPTURE.start(VoiceSettingsStore.selectedInputDeviceId(),
                    frame -> client.execute(() -> send(frame)),
                    failure -> {
                        failedWhileHeld = true;
                        BraritecRpgMod.LOGGER.warn("No se pudo capturar el micrófono para la voz de proximidad.", failure);
                    });
        } else if (!talk && CAPTURE.running()) {
            CAPTURE.stop();
        }
        // Lines of speakers that went quiet are released here rather than kept open.
        long now = System.currentTimeMillis();
        SPEAKERS.entrySet().removeIf(entry -> {
            if (now - entry.getValue().lastFrameMillis > SPEAKER_IDLE_MILLIS) {
                entry.getValue().close();
                return true;
            }
            return false;
        });
    }

    /**
     * Runs on the client thread. Frames that arrive after a disconnect, or when the server no
     * longer accepts voice, are dropped.
     */
    private static void send(byte[] frame) {
        if (!CAPTURE.running() || !ClientPlayNetworking.canSend(VoiceFrameServerboundPayload.TYPE)) {
            return;
        }
        int current = sequence;
        sequence = current == Integer.MAX_VALUE ? 0 : current + 1;
        ClientPlayNetworking.send(new VoiceFrameServerboundPayload(current, frame));
    }

    private static void receive(Minecraft client, VoiceFrameClientboundPayload payload) {
        if (client.player == null || payload.speakerId().equals(client.player.getUUID())) {
            return;
        }
        double dx = payload.x() - client.player.getX();
        double dy = payload.y() - client.player.getEyeY();
        double dz = payload.z() - client.player.getZ();
        float gain = ProximityVoicePolicy.attenuation(Math.sqrt(dx * dx + dy * dy + dz * dz));
        // A speaker out of earshot opens no playback line at all.
        if (gain <= 0.0f && !SPEAKERS.containsKey(payload.speakerId())) {
            return;
        }
        Speaker speaker = SPEAKERS.computeIfAbsent(payload.speakerId(), Speaker::new);
        // Late or repeated frames are dropped; a much lower sequence means a fresh connection.
        if (speaker.lastSequence >= 0 && payload.sequence() <= speaker.lastSequence
                && speaker.lastSequence - payload.sequence() < SEQUENCE_RESTART_GAP) {
            return;
        }
        speaker.lastSequence = payload.sequence();
        speaker.lastFrameMillis = System.currentTimeMillis();
        if (gain <= 0.0f) {
            return;
        }
        short[] samples = decode(payload.encodedFrame());
        if (samples.length == 0) {
            return;
        }
        speaker.offer(toPcm(samples, gain));
    }

    private static void reset() {
        if (CAPTURE.running()) {
            CAPTURE.stop();
        }
        failedWhileHeld = false;
        sequence = 0;
        SPEAKERS.values().forEach(Speaker::close);
        SPEAKERS.clear();
    }

    /**
     * Opens the stored microphone. The id "default" asks the system for its default capture line;
     * any other id is matched against the sanitized mixer names, and a device that is no longer
     * present falls back to the system default.
     */
    private static TargetDataLine openInput(String deviceId) throws LineUnavailableException {
        DataLine.Info wanted = new DataLine.Info(TargetDataLine.class, VoiceInputDeviceCatalog.CAPTURE_FORMAT);
        String id = VoiceInputDeviceCatalog.sanitizeId(deviceId);
        if (!id.equals("default")) {
            for (Mixer.Info info : AudioSystem.getMixerInfo()) {
                if (!id.equals(VoiceInputDeviceCatalog.sanitizeId(info.getName()))) {
                    continue;
                }
                Mixer mixer = AudioSystem.getMixer(info);
                if (mixer.isLineSupported(wanted)) {
                    return (TargetDataLine) mixer.getLine(wanted);
                }
            }
            BraritecRpgMod.LOGGER.warn("Micrófono \"{}\" no disponible; se usará el predeterminado.", id);
        }
        return (TargetDataLine) AudioSystem.getLine(wanted);
    }

    /**
     * IMA ADPCM block: starting sample (little-endian), step index, a reserved zero byte, then two
     * codes per byte, low nibble first. The step index continues from the previous frame of the
     * same capture so quality does not dip at every frame boundary.
     */
    private static byte[] encode(short[] samples) {
        byte[] frame = new byte[HEADER_BYTES + (samples.length + 1) / 2];
        int predictor = samples.length == 0 ? 0 : samples[0];
        int index = encoderStepIndex;
        frame[0] = (byte) (predictor & 0xFF);
        frame[1] = (byte) ((predictor >> 8) & 0xFF);
        frame[2] = (byte) index;
        frame[3] = 0;
        for (int i = 0; i < samples.length; i++) {
            int step = STEP_TABLE[index];
            int difference = samples[i] - predictor;
            int code = 0;
            if (difference < 0) {
                code = 8;
                difference = -difference;
            }
            int delta = step >> 3;
            if (difference >= step) {
                code |= 4;
                difference -= step;
                delta += step;
            }
            step >>= 1;
            if (difference >= step) {
                code |= 2;
                difference -= step;
                delta += step;
            }
            step >>= 1;
            if (difference >= step) {
                code |= 1;
                delta += step;
            }
            predictor = clampSample((code & 8) != 0 ? predictor - delta : predictor + delta);
            index = Math.clamp(index + INDEX_TABLE[code], 0, STEP_TABLE.length - 1);
            int at = HEADER_BYTES + i / 2;
            frame[at] = (byte) ((i & 1) == 0 ? (frame[at] & 0xF0) | code : (frame[at] & 0x0F) | (code << 4));
        }
        encoderStepIndex = index;
        return frame;
    }

    /**
     * Inverse of encode. The payload constructors already checked the frame's size and step index;
     * a frame of another size than this client sends decodes to no samples.
     */
    private static short[] decode(byte[] frame) {
        if (frame.length != FRAME_BYTES) {
            return new short[0];
        }
        int predictor = (short) ((frame[0] & 0xFF) | (frame[1] << 8));
        int index = Math.clamp(frame[2] & 0xFF, 0, STEP_TABLE.length - 1);
        short[] samples = new short[SAMPLES_PER_FRAME];
        for (int i = 0; i < samples.length; i++) {
            int packed = frame[HEADER_BYTES + i / 2] & 0xFF;
            int code = (i & 1) == 0 ? packed & 0x0F : packed >> 4;
            int step = STEP_TABLE[index];
            int delta = step >> 3;
            if ((code & 4) != 0) delta += step;
            if ((code & 2) != 0) delta += step >> 1;
            if ((code & 1) != 0) delta += step >> 2;
            predictor = clampSample((code & 8) != 0 ? predictor - delta : predictor + delta);
            index = Math.clamp(index + INDEX_TABLE[code], 0, STEP_TABLE.length - 1);
            samples[i] = (short) predictor;
        }
        return samples;
    }

    /** Little-endian 16-bit PCM scaled by the distance gain. */
    private static byte[] toPcm(short[] samples, float gain) {
        byte[] pcm = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            int value = clampSample(Math.round(samples[i] * gain));
            pcm[2 * i] = (byte) (value & 0xFF);
            pcm[2 * i + 1] = (byte) ((value >> 8) & 0xFF);
        }
        return pcm;
    }

    private static int clampSample(int value) {
        return Math.clamp(value, Short.MIN_VALUE, Short.MAX_VALUE);
    }

    /**
     * One remote speaker: a bounded queue drained by a daemon thread into a playback line that the
     * thread opens itself, so a slow audio driver never stalls the client thread.
     */
    private static final class Speaker {
        private final ArrayBlockingQueue<byte[]> frames =
                new ArrayBlockingQueue<>(ProximityVoicePolicy.MAX_QUEUED_FRAMES);
        private final Thread worker;
        private volatile boolean open = true;
        /** Read and written on the client thread only. */
        private int lastSequence = -1;
        private volatile long lastFrameMillis = System.currentTimeMillis();

        Speaker(UUID speakerId) {
            worker = Thread.ofPlatform().daemon()
                    .name("forest-voice-playback-" + speakerId.toString().substring(0, 8)).unstarted(this::play);
            worker.start();
        }

        void offer(byte[] pcm) {
            // Keeps latency bounded: when the queue is full the oldest frame gives way.
            while (!frames.offer(pcm)) {
                frames.poll();
            }
        }

        void close() {
            open = false;
            worker.interrupt();
        }

        private void play() {
            SourceDataLine line = null;
            try {
                line = AudioSystem.getSourceDataLine(VoiceInputDeviceCatalog.CAPTURE_FORMAT);
                // Room for the whole queue, so one write never waits longer than the queue lasts.
                line.open(VoiceInputDeviceCatalog.CAPTURE_FORMAT,
                        SAMPLES_PER_FRAME * 2 * ProximityVoicePolicy.MAX_QUEUED_FRAMES);
                line.start();
                while (open) {
                    byte[] pcm = frames.poll(250L, TimeUnit.MILLISECONDS);
                    if (pcm != null && open) {
                        line.write(pcm, 0, pcm.length);
                    }
                }
            } catch (InterruptedException stopped) {
                Thread.currentThread().interrupt();
            } catch (Exception | LinkageError failure) {
                if (open) {
                    BraritecRpgMod.LOGGER.warn("No se pudo reproducir la voz de proximidad.", failure);
                }
            } finally {
                open = false;
                frames.clear();
                if (line != null) {
                    try {
                        line.stop();
                        line.flush();
                        line.close();
                    } catch (RuntimeException ignored) {
                        // The line is gone either way.
                    }
                }
            }
        }
    }
}
