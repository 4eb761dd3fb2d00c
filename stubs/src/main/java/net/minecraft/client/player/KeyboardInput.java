// Stand-in for Minecraft's KeyboardInput: movement from the key mappings.
package net.minecraft.client.player;

import net.minecraft.client.Options;

public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }
}
