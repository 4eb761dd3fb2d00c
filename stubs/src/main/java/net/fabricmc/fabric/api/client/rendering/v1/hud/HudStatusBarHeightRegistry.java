// Stand-in for Fabric API's HudStatusBarHeightRegistry: how tall each registered status bar is for the current player.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

public class HudStatusBarHeightRegistry {
    private static final Map<Identifier, ToIntFunction<Player>> LEFT = new LinkedHashMap<>();
    private static final Map<Identifier, ToIntFunction<Player>> RIGHT = new LinkedHashMap<>();

    private HudStatusBarHeightRegistry() {
    }

    public static synchronized void addLeft(Identifier id, ToIntFunction<Player> height) {
        LEFT.put(id, height);
    }

    public static synchronized void addRight(Identifier id, ToIntFunction<Player> height) {
        RIGHT.put(id, height);
    }

    // The stacked height of one side up to and including the element, the taller side if it is on both.
    public static synchronized int getHeight(Identifier id) {
        Player player = Minecraft.getInstance().player;
        if (player == null) return 0;
        return Math.max(stacked(LEFT, id, player), stacked(RIGHT, id, player));
    }

    private static int stacked(Map<Identifier, ToIntFunction<Player>> side, Identifier id, Player player) {
        if (!side.containsKey(id)) return 0;
        int total = 0;
        for (Map.Entry<Identifier, ToIntFunction<Player>> entry : side.entrySet()) {
            total += entry.getValue().applyAsInt(player);
            if (entry.getKey().equals(id)) break;
        }
        return total;
    }
}
