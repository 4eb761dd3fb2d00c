/*
 * Accessors for KeyMapping's private bound key and click count. Cast a KeyMapping to this
 * interface to read the key, or to read and set the count.
 */
package dev.braritec.rpg.client.controller.mixin;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(KeyMapping.class)
public interface ControllerKeyAccessor {
    @Accessor("key")
    InputConstants.Key forest$key();

    @Accessor("clickCount")
    int forest$clicks();

    @Accessor("clickCount")
    void forest$clicks(int clicks);
}
