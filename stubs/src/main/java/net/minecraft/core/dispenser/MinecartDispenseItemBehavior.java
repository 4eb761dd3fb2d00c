// Stand-in for Minecraft's net.minecraft.core.dispenser.MinecartDispenseItemBehavior: dispenses minecarts.
package net.minecraft.core.dispenser;

public class MinecartDispenseItemBehavior extends DefaultDispenseItemBehavior {
}
