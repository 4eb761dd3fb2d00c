/*
 * Returns a prefixed subject string, or null when no verified identity is available. Floodgate is
 * queried by reflection so that the library stays optional. The Java UUID is used only when the
 * server enforces authentication, or when the player is the singleplayer host's own profile.
 */
package dev.braritec.rpg.account;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Resolves a verified subject id: the Floodgate XUID for Bedrock players, otherwise the authenticated Java UUID. */
public final class ForestSubject {
    private ForestSubject() {}
    public static String verified(final ServerPlayer player) {
        try {
            // A missing class means the library is absent, and control falls through to the Java
            // path. Any other reflective failure returns null instead.
            final Class<?> api = Class.forName("org.geysermc.floodgate.api.FloodgateApi");
            final Object instance = api.getMethod("getInstance").invoke(null);
            if (Boolean.TRUE.equals(api.getMethod("isFloodgatePlayer", UUID.class).invoke(instance, player.getUUID()))) {
                final Object linked = api.getMethod("getPlayer", UUID.class).invoke(instance, player.getUUID());
                final String xuid = String.valueOf(Class.forName("org.geysermc.floodgate.api.player.FloodgatePlayer").getMethod("getXuid").invoke(linked));
                // The XUID must be 1 to 20 digits with no leading zero, otherwise the result is
                // null. For example, "0" is rejected, and so is "null", which is what
                // String.valueOf produces for a null XUID.
                return xuid.matches("[1-9][0-9]{0,19}") ? "bedrock:" + xuid : null;
            }
        } catch (final ClassNotFoundException ignored) {
        } catch (final ReflectiveOperationException invalid) { return null; }
        final MinecraftServer server = player.level().getServer();
        // An offline multiplayer server always yields null here. In singleplayer, only the player
        // whose UUID matches the host profile is verified.
        final boolean verifiedJava = server != null && (server.usesAuthentication()
                || server.isSingleplayer() && server.getSingleplayerProfile() != null && server.getSingleplayerProfile().id().equals(player.getUUID()));
        return verifiedJava ? "java:" + player.getUUID() : null;
    }
}
