// Stand-in for Fabric API's KeyMappingHelper: keeps the key mappings the mod adds, in order, and adds each to the client's options beside the game's own.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.client.KeyMapping;

public class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping keyMapping) {
        if (MAPPINGS.contains(keyMapping)) throw new IllegalArgumentException("Key mapping registered twice");
        MAPPINGS.add(keyMapping);
        net.minecraft.client.Minecraft.getInstance().options.addKeyMapping(keyMapping);
        return keyMapping;
    }

    public static List<KeyMapping> keyMappings() {
        return List.copyOf(MAPPINGS);
    }
}
