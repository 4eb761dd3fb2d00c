/*
 * Accessor mixin on AbstractContainerScreen that lets other code overwrite imageWidth and
 * imageHeight; @Mutable allows those setters even where the field is final.
 */
package dev.braritec.rpg.client.mixin.storage;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(AbstractContainerScreen.class) public interface StorageScreenSize {
    @Mutable @Accessor("imageWidth") void forest$setImageWidth(int w);
    @Mutable @Accessor("imageHeight") void forest$setImageHeight(int h);
}
