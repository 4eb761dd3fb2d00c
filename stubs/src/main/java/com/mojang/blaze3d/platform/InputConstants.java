// Stand-in for Minecraft's InputConstants: key codes and typed keys.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final Key UNKNOWN = Type.KEYBOARD.getOrCreate(-1);
    /** GLFW code of the 0 key. */
    public static final int KEY_0 = 48;

    public enum Type {
        KEYSYM, SCANCODE, MOUSE, KEYBOARD;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int value) {
            return keys.computeIfAbsent(value, v -> new Key(this, v));
        }
    }

    public static class Key {
        private final Type type;
        private final int value;

        public Key(Type type, int value) {
            this.type = type;
            this.value = value;
        }

        public Type getType() {
            return type;
        }

        public int getValue() {
            return value;
        }

        /**
         * Gives literal text such as KEYSYM:48 in this stub; Minecraft shows the key's translated
         * name instead.
         */
        public Component getDisplayName() {
            return Component.literal(type + ":" + value);
        }
    }
}
