// Stand-in for Minecraft's net.minecraft.world.entity.animal.equine.Markings: horse markings.
package net.minecraft.world.entity.animal.equine;

public enum Markings {
    NONE, WHITE, WHITE_FIELD, WHITE_DOTS, BLACK_DOTS;
}
