// Stand-in for Minecraft's net.minecraft.util.Continuation: whether a walk goes on.
package net.minecraft.util;

public enum Continuation {
    CONTINUE, ABORT
}
