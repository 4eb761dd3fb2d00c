// Stand-in for Fabric API's HudElementRegistry: the ordered HUD layers; of the vanilla ones only the scoreboard sidebar draws here.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.resources.Identifier;

public class HudElementRegistry {
    /**
     * Only four vanilla anchors exist here; Fabric's list also names the hotbar, health bar and
     * more, which attach rejects in this stub.
     */
    private static final List<Identifier> ORDER = new ArrayList<>(VanillaHudElements.ORDER);
    private static final Map<Identifier, HudElement> ELEMENTS = new LinkedHashMap<>();

    static {
        // These wrap nothing when replaced, unlike Fabric, whose originals draw the game's layers.
        for (Identifier id : VanillaHudElements.ORDER) ELEMENTS.put(id, (graphics, deltaTracker) -> { });
        // The scoreboard sidebar draws as the game's Gui does.
        ELEMENTS.put(VanillaHudElements.SCOREBOARD, (graphics, deltaTracker) -> {
            net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
            if (minecraft != null) minecraft.gui.extractScoreboardSidebar(graphics, deltaTracker);
        });
    }

    private HudElementRegistry() {
    }

    public static synchronized void attachElementBefore(Identifier beforeThis, Identifier id, HudElement element) {
        attach(beforeThis, 0, id, element);
    }

    public static synchronized void attachElementAfter(Identifier afterThis, Identifier id, HudElement element) {
        attach(afterThis, 1, id, element);
    }

    private static void attach(Identifier anchor, int offset, Identifier id, HudElement element) {
        int index = ORDER.indexOf(anchor);
        if (index < 0) throw new IllegalArgumentException("No HUD element " + anchor);
        if (ELEMENTS.containsKey(id)) throw new IllegalArgumentException("HUD element " + id + " already exists");
        ORDER.add(index + offset, id);
        ELEMENTS.put(id, element);
    }

    public static synchronized void replaceElement(Identifier id, Function<HudElement, HudElement> replacer) {
        HudElement original = ELEMENTS.get(id);
        if (original == null) throw new IllegalArgumentException("No HUD element " + id);
        ELEMENTS.put(id, replacer.apply(original));
    }

    public static synchronized Map<Identifier, HudElement> elements() {
        Map<Identifier, HudElement> ordered = new LinkedHashMap<>();
        for (Identifier id : ORDER) ordered.put(id, ELEMENTS.get(id));
        return ordered;
    }
}
