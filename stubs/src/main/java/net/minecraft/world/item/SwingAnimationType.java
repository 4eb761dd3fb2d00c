// Stand-in for Minecraft's net.minecraft.world.item.SwingAnimationType: the swing animation of an item.
package net.minecraft.world.item;

public enum SwingAnimationType {
    NONE, WHACK, STAB;
}
