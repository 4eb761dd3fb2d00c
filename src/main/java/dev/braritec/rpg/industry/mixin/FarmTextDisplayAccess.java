/*
 * Mixin accessor interface: callers cast a Display.TextDisplay to it and call
 * forest$updateFarmText, which forwards to the entity's non-public setText.
 */
package dev.braritec.rpg.industry.mixin;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Display;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Expõe o setText do TextDisplay para atualizar o texto exibido. */
@Mixin(Display.TextDisplay.class)
public interface FarmTextDisplayAccess {

	@Invoker("setText")
	void forest$updateFarmText(Component text);
}
