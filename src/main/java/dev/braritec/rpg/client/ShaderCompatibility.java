/*
 * Keeps a flag saying whether a shader pack is in use. The flag is read through the Iris API by
 * reflection, so the client loads with or without Iris. When the API resolves, a start-of-tick
 * listener refreshes the flag every client tick.
 */
package dev.braritec.rpg.client;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;

public final class ShaderCompatibility {
    private static volatile boolean active;
    private ShaderCompatibility() {}
    public static boolean active() { return active; }

    public static void initialize() {
        try {
            Class<?> api = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object instance = api.getMethod("getInstance").invoke(null);
            Method enabled = api.getMethod("isShaderPackInUse");
            ClientTickEvents.START_CLIENT_TICK.register(client -> {
                // A failed reflective call counts as no shader pack for that tick.
                try { active = (Boolean) enabled.invoke(instance); } catch (ReflectiveOperationException ignored) { active = false; }
            });
        } catch (ClassNotFoundException absent) {
            active = false;
        } catch (ReflectiveOperationException error) {
            // No listener is registered here, so the flag keeps its current value.
            LogUtils.getLogger().warn("Iris API unavailable", error);
        }
    }
}
