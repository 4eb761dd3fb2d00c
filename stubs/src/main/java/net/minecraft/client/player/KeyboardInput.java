// Stand-in for Minecraft's KeyboardInput: the keys held (sneaking) and movement from the key mappings.
package net.minecraft.client.player;

import net.minecraft.client.Options;
import net.minecraft.world.entity.player.Input;
import net.minecraft.world.phys.Vec2;

public class KeyboardInput extends ClientInput {
    private final Options options;

    public KeyboardInput(Options options) {
        this.options = options;
    }

    @Override
    public void tick() {
        // The keys held this tick: the sneak key from its mapping; the stand-in binds no movement keys.
        keyPresses = new Input(false, false, false, false, false, options.keyShift.isDown(), false);
        float forward = keyPresses.forward() == keyPresses.backward() ? 0.0F : keyPresses.forward() ? 1.0F : -1.0F;
        float strafe = keyPresses.left() == keyPresses.right() ? 0.0F : keyPresses.left() ? 1.0F : -1.0F;
        moveVector = new Vec2(strafe, forward);
    }
}
