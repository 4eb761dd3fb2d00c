/*
 * Runs one capture session at a time. start launches a daemon worker that acquires, opens and
 * starts a microphone line, reads whole frames of little-endian 16-bit samples, encodes them, and
 * hands each result to the caller's consumer on that worker thread. stop detaches the session and
 * closes its line from the caller's thread, which unblocks any pending read. Every hand-off is
 * checked with owns under this object's monitor, so once a session is stopped or replaced its
 * worker delivers no further frames or failures.
 */
package dev.braritec.rpg.voice;

import java.util.Objects;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.TargetDataLine;

/**
 * Microphone reader used while push-to-talk is active. It opens the device on a background thread,
 * encodes fixed-size frames and releases the device as soon as capture stops.
 */
public final class PushToTalkCapture {
    @FunctionalInterface
    public interface LineOpener {
        /** @param deviceId capture device identifier. */
        TargetDataLine acquire(String deviceId) throws LineUnavailableException;
    }

    private final AudioFormat format;
    private final int samplesPerFrame;
    private final LineOpener opener;
    private final Function<short[], byte[]> encoder;
    /**
     * The live session, or null. Each Session object is a token that lets its worker tell whether
     * it is still the current one.
     */
    private Session current;

    public PushToTalkCapture(AudioFormat format, int samplesPerFrame, LineOpener opener,
            Function<short[], byte[]> encoder) {
        if (samplesPerFrame < 1 || samplesPerFrame > 8192) throw new IllegalArgumentException("Frame size");
        this.format = Objects.requireNonNull(format);
        this.samplesPerFrame = samplesPerFrame;
        this.opener = Objects.requireNonNull(opener);
        this.encoder = Objects.requireNonNull(encoder);
    }

    public synchronized void start(String deviceId, Consumer<byte[]> framesOnCaptureThread,
            Consumer<Throwable> failureOnCaptureThread) {
        // A second start while a session is running is ignored, along with its device and
        // callbacks.
        if (current != null) return;
        Session session = new Session();
        current = session;
        // Created unstarted so that worker is assigned under the lock, before the thread can run
        // or stop can interrupt it.
        session.worker = Thread.ofPlatform().daemon().name("forest-voice-capture").unstarted(
                () -> capture(session, deviceId, framesOnCaptureThread, failureOnCaptureThread));
        session.worker.start();
    }

    public void stop() {
        Session session;
        synchronized (this) {
            session = current;
            current = null;
            if (session == null) return;
            // Once this block exits, owns(session) is false, so nothing more reaches the caller's
            // callbacks.
            session.active = false;
        }

        // The worker may be inside a blocking read; closing the line releases it.
        session.worker.interrupt();
        // line may still be null if the worker has not acquired it yet. In that case the worker
        // finds it no longer owns the session and closes the line itself.
        close(session.line);
    }

    public synchronized boolean running() {
        return current != null;
    }

    private synchronized boolean owns(Session session) {
        return current == session && session.active;
    }

    private void capture(Session session, String deviceId, Consumer<byte[]> frames,
            Consumer<Throwable> failure) {
        TargetDataLine line = null;
        try {
            line = opener.acquire(deviceId);
            synchronized (this) {
                // If stop ran during acquire, the method returns here and the finally block still
                // closes the newly acquired line.
                if (!owns(session)) return;
                session.line = line;
            }

            line.open(format, samplesPerFrame * 8); // Buffer of four 16-bit frames.
            synchronized (this) {
                if (!owns(session)) return;
                // Starting under the lock means stop either runs first, so the line never starts,
                // or runs afterwards and closes an already started line.
                line.start();
            }

            byte[] raw = new byte[samplesPerFrame * Short.BYTES];
            while (owns(session)) {
                int copied = 0;
                while (copied < raw.length && owns(session)) {
                    int read = line.read(raw, copied, raw.length - copied);
                    // Closing the line mid-read can end the read with no data. After stop, the
                    // resulting exception is not reported, because owns is already false.
                    if (read <= 0) throw new LineUnavailableException("Microphone stopped supplying samples");
                    copied += read;
                }
                if (copied != raw.length) continue; // Released while blocked.

                // Little-endian 16-bit PCM to samples.
                short[] samples = new short[samplesPerFrame];
                for (int i = 0; i < samples.length; i++) {
                    // The low byte is masked while the high byte keeps its sign, so bytes 0x34,
                    // 0x12 give 0x1234 and bytes 0xFF, 0xFF give -1.
                    samples[i] = (short) ((raw[2 * i] & 0xFF) | (raw[2 * i + 1] << 8));
                }

                byte[] encoded = encoder.apply(samples);
                synchronized (this) {
                    if (owns(session)) frames.accept(encoded);
                }
            }
        } catch (Exception | LinkageError error) {
            synchronized (this) {
                // LinkageError is caught as well, so linkage failures from the audio stack are
                // reported like any other error.
                if (owns(session)) failure.accept(error);
            }
        } finally {
            synchronized (this) {
                session.active = false;
                // current is cleared only if no newer session has replaced it, so a failed worker
                // lets start run again without disturbing a later session.
                if (current == session) current = null;
            }
            close(line);
        }
    }

    /**
     * Each step is guarded separately, so a failure in stop or flush still lets close run.
     */
    private static void close(TargetDataLine line) {
        if (line == null) return;
        try {
            line.stop();
        } catch (RuntimeException ignored) {
        }
        try {
            line.flush();
        } catch (RuntimeException ignored) {
        }
        try {
            line.close();
        } catch (RuntimeException ignored) {
        }
    }

    private static final class Session {
        /**
         * Volatile because stop reads line outside the monitor.
         */
        volatile boolean active = true;
        volatile TargetDataLine line;
        Thread worker;
    }
}
