/*
 * Creates one unbound key for general troop orders plus one for each TroopCommand. Each tick,
 * presses of these keys become a forestorders command, but only when there is a player, no screen
 * is open and either hand holds a CommandBatonItem.
 */
package dev.braritec.rpg.client.ui;

import com.mojang.blaze3d.platform.InputConstants;

import dev.braritec.rpg.industry.CommandBatonItem;
import dev.braritec.rpg.industry.TroopCommand;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class TroopKeyBindings {
    public static final Map<String, KeyMapping> KEYS = create();
    private static Map<String, KeyMapping> create() {
        LinkedHashMap<String, KeyMapping> keys = new LinkedHashMap<>();
        // The empty key is the general orders binding and sends the command without an argument.
        keys.put("", unassigned("key.braritec_rpg.orders"));
        for (TroopCommand c : TroopCommand.values()) keys.put(c.id(), unassigned("key.braritec_rpg.order." + c.id()));
        return Collections.unmodifiableMap(keys);
    }
    private static KeyMapping unassigned(String name) {
        // Keyboard keys with a negative code are stored as UNKNOWN, which leaves the binding
        // unassigned.
        return new KeyMapping(name, InputConstants.UNKNOWN.getValue(), KeyMapping.Category.MISC) { @Override public void setKey(InputConstants.Key value) { super.setKey(value.getType() == InputConstants.Type.KEYBOARD && value.getValue() < 0 ? InputConstants.UNKNOWN : value); } };
    }

    public static void tick() {
        var mc = Minecraft.getInstance();
        // All queued clicks are drained even when the checks fail, so those presses are dropped
        // rather than replayed later.
        for (var e : KEYS.entrySet()) while (e.getValue().consumeClick()) {
            if (mc.player != null && mc.gui.screen() == null && (mc.player.getMainHandItem().getItem() instanceof CommandBatonItem || mc.player.getOffhandItem().getItem() instanceof CommandBatonItem))
                mc.player.connection.sendCommand("forestorders" + (e.getKey().isEmpty() ? "" : " " + e.getKey()));
        }
    }

    private TroopKeyBindings() {}
}
