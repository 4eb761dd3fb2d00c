// Stand-in for Minecraft's Screenshot: records the screenshots asked for.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class Screenshot {
    private static final List<String> TAKEN = new ArrayList<>();

    public static void grab(File gameDirectory, String name, RenderTarget target, int downscale, Consumer<Component> callback) {
        // Only records the name; Minecraft writes the image to disk.
        TAKEN.add(name);
        callback.accept(Component.literal("Saved screenshot as " + name));
    }

    public static List<String> taken() {
        return TAKEN;
    }
}
