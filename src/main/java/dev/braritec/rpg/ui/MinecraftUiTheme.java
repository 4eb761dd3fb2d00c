/*
 * Shared colour constants for the interface, stored as packed int values that all carry FF in
 * their top byte. The class only holds constants, and its private constructor keeps it from being
 * instantiated.
 */
package dev.braritec.rpg.ui;

/** Paleta de colores compartida de la interfaz. */
public final class MinecraftUiTheme {
    public static final int SURFACE = 0xFFC6C6C6;
    public static final int LIGHT = 0xFFFFFFFF;
    public static final int SHADOW = 0xFF555555;
    public static final int OUTLINE = 0xFF101010;
    public static final int SLOT = 0xFF8B8B8B;
    public static final int TEXT = 0xFF303030;
    public static final int MUTED = 0xFF505050;

    public static final int ACCENT = 0xFF493819;
    public static final int GOOD = 0xFF205522;
    public static final int BAD = 0xFF8A2020;
    public static final int INFO = 0xFF244B76;
    public static final int MAGIC = 0xFF65367A;

    public static final int PAPER = 0xFFE8DDB5;

    private MinecraftUiTheme() {
    }
}
