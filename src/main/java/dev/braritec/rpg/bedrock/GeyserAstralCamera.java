/*
 * Implements the astral transport port for Bedrock players by moving their client camera to a
 * given position and facing through Geyser, tracked by one lease per player. show locks the camera
 * under a fixed owner id and sends the position. clear, called with the same lease, clears the
 * instructions and unlocks the camera. While a player holds a lease, another lease cannot take the
 * camera until the first is cleared.
 */
package dev.braritec.rpg.bedrock;

import dev.braritec.rpg.industry.spirit.AstralTransport;
import dev.braritec.rpg.industry.spirit.AstralView;
import dev.braritec.rpg.industry.ui.FunctionMenus;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.server.level.ServerPlayer;

import org.geysermc.geyser.api.GeyserApi;
import org.geysermc.geyser.api.bedrock.camera.CameraPosition;
import org.geysermc.geyser.api.connection.GeyserConnection;
import org.slf4j.LoggerFactory;

public final class GeyserAstralCamera implements AstralTransport.Port {
    private record Lease(UUID id, GeyserConnection connection) {
    }

    /**
     * A name-based UUID is the same on every run, so the lock and unlock calls name the same
     * owner.
     */
    private static final UUID OWNER = UUID.nameUUIDFromBytes(
            "Forest prepared astral camera v1".getBytes(StandardCharsets.UTF_8));

    private final GeyserApi api;
    /**
     * Weak keys let a lease disappear with its player object without explicit clearing.
     */
    private final Map<ServerPlayer, Lease> views = new WeakHashMap<>();

    public GeyserAstralCamera(GeyserApi api) {
        this.api = api;
    }

    private GeyserConnection connection(ServerPlayer player) {
        // Only players bridged through FunctionMenus are looked up; others get null.
        return FunctionMenus.bridged(player) ? api.connectionByUuid(player.getUUID()) : null;
    }

    @Override
    public boolean supports(ServerPlayer player) {
        try {
            GeyserConnection connection = connection(player);
            return connection != null && !connection.camera().isCameraLocked()
                    && connection.camera().forcedCameraPerspective() == null
                    && player.getCamera() == player;
        } catch (RuntimeException | LinkageError unavailable) {
            return false;
        }
    }

    @Override
    public boolean show(ServerPlayer player, AstralView view) {
        GeyserConnection connection = connection(player);
        if (connection == null) return false;
        Lease prior = views.get(player);
        // Repeated show calls with the same lease on the same connection update the view, while
        // any other lease or a new connection is refused.
        if (prior != null && (!prior.id().equals(view.lease()) || prior.connection() != connection)) {
            return false;
        }
        if (prior == null && !supports(player)) return false;
        try {
            CameraPosition.Builder builder = CameraPosition.builder();
            // Builder methods and the vector factory are found by name and parameter count at
            // runtime, so the vector type is whatever position accepts.
            Method position = Arrays.stream(CameraPosition.Builder.class.getMethods())
                    .filter(method -> method.getName().equals("position")
                            && method.getParameterCount() == 1)
                    .findFirst().orElseThrow();
            Method facing = Arrays.stream(CameraPosition.Builder.class.getMethods())
                    .filter(method -> method.getName().equals("facingPosition")
                            && method.getParameterCount() == 1)
                    .findFirst().orElseThrow();
            Class<?> vector = position.getParameterTypes()[0];
            Method factory = vector.getMethod("from", float.class, float.class, float.class);
            position.invoke(builder, factory.invoke(null,
                    (float) view.position().x, (float) view.position().y, (float) view.position().z));
            facing.invoke(builder, factory.invoke(null,
                    (float) view.facing().x, (float) view.facing().y, (float) view.facing().z));
            // The lease is stored before locking so the failure path below can find it and release
            // it.
            views.put(player, new Lease(view.lease(), connection));
            connection.camera().lockCamera(true, OWNER);
            connection.camera().sendCameraPosition(builder
                    .renderPlayerEffects(true).playerPositionForAudio(true).build());
            return true;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError unavailable) {
            clear(player, view.lease());
            return false;
        }
    }

    @Override
    public void clear(ServerPlayer player, UUID lease) {
        // A missing or different lease is ignored, so one caller cannot release another caller's
        // view.
        Lease current = views.get(player);
        if (current == null || !current.id().equals(lease)) return;
        views.remove(player);
        try {
            // The camera reset is sent only if the player still has the same connection. If it
            // throws, the error is logged and the lease stays removed.
            if (connection(player) == current.connection()) {
                current.connection().camera().clearCameraInstructions();
                current.connection().camera().lockCamera(false, OWNER);
            }
        } catch (RuntimeException | LinkageError unavailable) {
            LoggerFactory.getLogger("ForestAstral").warn(
                    "Bedrock camera reset awaits native disconnect ({})",
                    unavailable.getClass().getSimpleName());
        }
    }
}
