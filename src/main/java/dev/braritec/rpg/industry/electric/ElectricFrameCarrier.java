/*
 * Lets an item frame store and return its electrical link tag.
 */
package dev.braritec.rpg.industry.electric;

import net.minecraft.nbt.Tag;

public interface ElectricFrameCarrier {
	Tag forest$frameLink();

	void forest$frameLink(Tag link);
}
