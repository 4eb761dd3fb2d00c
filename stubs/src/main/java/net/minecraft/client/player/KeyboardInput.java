// Stand-in for Minecraft's KeyboardInput: movement from the key mappings.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.phys.Vec2;

public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    @Override
    public void tick() {
        float forward = keyPresses.forward() == keyPresses.backward() ? 0.0F : keyPresses.forward() ? 1.0F : -1.0F;
        float strafe = keyPresses.left() == keyPresses.right() ? 0.0F : keyPresses.left() ? 1.0F : -1.0F;
        moveVector = new Vec2(strafe, forward);
    }
}
