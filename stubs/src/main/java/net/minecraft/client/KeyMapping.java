// Stand-in for Minecraft's KeyMapping: keeps its key and counts clicks; every mapping made is known by name, so a pressed key reaches those bound to it.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class KeyMapping {
    private static final Map<String, KeyMapping> ALL = new ConcurrentHashMap<>();
    private final String name;
    private InputConstants.Key key;
    private final Category category;
    private boolean isDown;
    private int clickCount;

    public KeyMapping(String name, int keyCode, Category category) {
        this(name, InputConstants.Type.KEYBOARD, keyCode, category);
    }

    public KeyMapping(String name, InputConstants.Type type, int keyCode, Category category) {
        this.name = name;
        this.key = type.getOrCreate(keyCode);
        this.category = category;
        ALL.put(name, this);
    }

    // The bound mappings are held down or let go.
    public static void set(InputConstants.Key key, boolean down) {
        if (key == InputConstants.UNKNOWN) return;
        for (KeyMapping mapping : ALL.values()) if (mapping.key == key) mapping.isDown = down;
    }

    // Each bound mapping counts one click.
    public static void click(InputConstants.Key key) {
        if (key == InputConstants.UNKNOWN) return;
        for (KeyMapping mapping : ALL.values()) if (mapping.key == key) mapping.clickCount++;
    }

    public String getName() {
        return name;
    }

    public Category getCategory() {
        return category;
    }

    public InputConstants.Key getKey() {
        return key;
    }

    public void setKey(InputConstants.Key key) {
        this.key = key;
    }

    // A key pressed on the keyboard is this mapping's when it is the key bound to it.
    public boolean matches(net.minecraft.client.input.KeyEvent event) {
        return !isUnbound() && key.getType() == InputConstants.Type.KEYBOARD && key.getValue() == event.key();
    }

    public boolean isUnbound() {
        return key == InputConstants.UNKNOWN;
    }

    public boolean isDown() {
        return isDown;
    }

    public void setDown(boolean down) {
        if (down) {
            clickCount++;
        }
        this.isDown = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) {
            return false;
        }
        clickCount--;
        return true;
    }

    public static class Category {
        public static final Category MOVEMENT = new Category("movement");
        public static final Category MISC = new Category("misc");
        public static final Category MULTIPLAYER = new Category("multiplayer");
        public static final Category GAMEPLAY = new Category("gameplay");
        public static final Category INVENTORY = new Category("inventory");
        private final String id;

        public Category(String id) {
            this.id = id;
        }

        public String id() {
            return id;
        }
    }
}
