// Stand-in for Fabric API's VanillaHudElements: ids of the vanilla HUD layers, in drawing order.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import net.minecraft.resources.Identifier;

public class VanillaHudElements {
    public static final Identifier MISC_OVERLAYS = Identifier.withDefaultNamespace("misc_overlays");
    public static final Identifier AIR_BAR = Identifier.withDefaultNamespace("air_bar");
    public static final Identifier SCOREBOARD = Identifier.withDefaultNamespace("scoreboard");
    public static final Identifier CHAT = Identifier.withDefaultNamespace("chat");

    static final List<Identifier> ORDER = List.of(MISC_OVERLAYS, AIR_BAR, SCOREBOARD, CHAT);

    private VanillaHudElements() {
    }
}
