// Stand-in for Minecraft's Lighting: remembers the last lighting set up.
package com.mojang.blaze3d.platform;

public class Lighting {
    private Entry current;

    public void setupFor(Entry entry) {
        this.current = entry;
    }

    public Entry current() {
        return current;
    }

    public enum Entry {
        LEVEL, ITEMS_FLAT, ITEMS_3D, ENTITY_IN_UI, PLAYER_SKIN
    }
}
