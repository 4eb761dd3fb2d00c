/*
 * Meteor key item that reuses EndMeteorKeyItem, passing EndgameService::runtime as its runtime
 * source.
 */
package dev.braritec.rpg.mineral;

import dev.braritec.rpg.endgame.EndMeteorKeyItem;
import dev.braritec.rpg.endgame.EndgameService;

import net.minecraft.world.item.Item;

final class MeteorKeyItem extends EndMeteorKeyItem {
	MeteorKeyItem(Item.Properties properties) {
		super(properties, EndgameService::runtime);
	}
}
