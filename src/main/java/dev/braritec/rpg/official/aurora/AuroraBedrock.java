/*
 * Moves a Bedrock player between the Aurora hub and world. Bedrock clients cannot follow the Java
 * transfer packet, so the move goes through Floodgate's own transfer call, reached by reflection
 * so the library stays optional. transfer answers false when Floodgate is absent, does not know
 * the player, refuses the transfer or fails in any way; AuroraService then keeps the player where
 * they are and reports the Bedrock route as unavailable.
 */
package dev.braritec.rpg.official.aurora;

import java.util.UUID;

import org.slf4j.LoggerFactory;

public final class AuroraBedrock {
    private AuroraBedrock() {
    }

    /**
     * Asks Floodgate to send the player to host:bedrockPort. Only a Boolean.TRUE answer counts as
     * a started transfer.
     */
    public static boolean transfer(UUID player, String host, int bedrockPort) {
        if (player == null || host == null || host.isBlank() || bedrockPort < 1 || bedrockPort > 65535) return false;
        try {
            Class<?> api = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            if (instance == null
                    || !Boolean.TRUE.equals(api.getMethod("isFloodgatePlayer", UUID.class).invoke(instance, player))) {
                return false;
            }
            Object result = api.getMethod("transferPlayer", UUID.class, String.class, int.class)
                    .invoke(instance, player, host, bedrockPort);
            return Boolean.TRUE.equals(result);
        } catch (ClassNotFoundException absent) {
            return false;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            LoggerFactory.getLogger("ForestAurora")
                .warn("Aurora Bedrock transfer unavailable ({})", failure.getClass().getSimpleName());
            return false;
        }
    }
}
