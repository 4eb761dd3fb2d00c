// Stand-in for Minecraft's net.minecraft.core.dispenser.BoatDispenseItemBehavior: dispenses boats.
package net.minecraft.core.dispenser;

public class BoatDispenseItemBehavior extends DefaultDispenseItemBehavior {
}
