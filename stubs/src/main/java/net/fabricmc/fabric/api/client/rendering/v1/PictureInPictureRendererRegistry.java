// Stand-in for Fabric API's PictureInPictureRendererRegistry: keeps the factories for extra GUI picture-in-picture renderers.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;

public class PictureInPictureRendererRegistry {
    private static final List<Factory> FACTORIES = new CopyOnWriteArrayList<>();

    private PictureInPictureRendererRegistry() {
    }

    public static void register(Factory factory) {
        FACTORIES.add(factory);
    }

    public static List<Factory> factories() {
        return List.copyOf(FACTORIES);
    }

    @FunctionalInterface
    public interface Factory {
        PictureInPictureRenderer<?> create(Context context);
    }

    public static class Context {
        private final Minecraft minecraft;

        public Context(Minecraft minecraft) {
            this.minecraft = minecraft;
        }

        public Minecraft minecraft() {
            return minecraft;
        }
    }
}
