/*
 * Asks Floodgate, through reflection, whether a UUID belongs to a Bedrock player it authenticated.
 * admission then combines that answer with the operator's setting. authenticated uses a cached
 * Bridge holding the API instance and its isFloodgatePlayer method. bridge builds it once with
 * double-checked locking on the volatile field. After a failure it refuses to try again for five
 * seconds, and every failure counts as not authenticated.
 */
package dev.braritec.rpg.official;

import dev.braritec.rpg.BraritecRpgMod;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

public final class OfficialBedrockIdentity {
    private static final long RETRY_NANOS = Duration.ofSeconds(5).toNanos();
    private static volatile Bridge bridge;
    /**
     * Time after which a failed lookup may be retried. It is compared by subtraction, as
     * System.nanoTime values require.
     */
    private static volatile long nextRetryNanos;

    private OfficialBedrockIdentity() {
    }

    public static boolean authenticated(UUID playerId) {
        // Only consume Floodgate's API when that mod is actually present.
        if (playerId == null
            || !FabricLoader.getInstance().isModLoaded("floodgate")) return false;
        Bridge current = bridge();
        if (current == null) return false;
        try {
            // A null result fails on unboxing with a RuntimeException, which the catch turns into
            // false.
            return (Boolean) current.isFloodgatePlayer().invoke(current.api(), playerId);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            BraritecRpgMod.LOGGER.error(
                "Floodgate no pudo autenticar una identidad Bedrock",
                failure
            );
            return false;
        }
    }

    private static Bridge bridge() {
        Bridge current = bridge;
        if (current != null) return current;
        long now = System.nanoTime();
        // Returns without taking the lock while the retry delay is still running.
        if (now - nextRetryNanos < 0) return null;
        synchronized (OfficialBedrockIdentity.class) {
            // Rechecked under the lock, because another thread may have built the bridge or
            // started a new delay meanwhile.
            if (bridge != null) return bridge;
            now = System.nanoTime();
            if (now - nextRetryNanos < 0) return null;
            try {
                Class<?> apiClass = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
                Object api = apiClass.getMethod("getInstance").invoke(null);
                Method lookup = apiClass.getMethod("isFloodgatePlayer", UUID.class);
                bridge = new Bridge(api, lookup);
            } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
                // The API may not be ready yet; try again after a short delay.
                nextRetryNanos = now + RETRY_NANOS;
                BraritecRpgMod.LOGGER.warn(
                    "Floodgate figura instalado pero su API aún no está disponible; se reintentará",
                    unavailable
                );
                bridge = null;
            }
            return bridge;
        }
    }

    static Admission admission(boolean enabledByOperator, boolean floodgateAuthenticated) {
        // A player Floodgate did not authenticate always goes to Java attestation, whatever the
        // operator flag says.
        if (!floodgateAuthenticated) return Admission.JAVA_ATTESTATION;
        return enabledByOperator
            ? Admission.BEDROCK_AUTHENTICATED
            : Admission.BEDROCK_DISABLED;
    }

    enum Admission {
        /** A Java client must pass attestation. */
        JAVA_ATTESTATION,
        /** Floodgate authenticated this Bedrock identity. */
        BEDROCK_AUTHENTICATED,
        /** Bedrock players are not enabled by the operator. */
        BEDROCK_DISABLED
    }

    private record Bridge(Object api, Method isFloodgatePlayer) {
    }
}
