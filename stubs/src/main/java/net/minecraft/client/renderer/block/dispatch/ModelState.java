// Stand-in for Minecraft's ModelState: a model's rotation.
package net.minecraft.client.renderer.block.dispatch;

import com.mojang.math.Transformation;

public interface ModelState {
    default Transformation transformation() {
        return Transformation.identity();
    }
}
