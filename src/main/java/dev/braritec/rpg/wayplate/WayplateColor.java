/*
 * Lists the four plate colors, each keyed to a shared block and item path such as violet_wayplate
 * under braritec_rpg, with a material id string alongside.
 */
package dev.braritec.rpg.wayplate;

import net.minecraft.resources.Identifier;

public enum WayplateColor {
    /**
     * WayplateState saves a color as its ordinal, so reordering these constants changes the color
     * of already saved plates.
     */
    VIOLET("violet", "braritec_rpg:chorus_crystal"), IVORY("ivory", "minecraft:shulker_shell"), ROSE("rose", "minecraft:dragon_breath"), CYAN("cyan", "braritec_rpg:resonant_core");
    public final String key, material; WayplateColor(String key, String material) { this.key = key; this.material = material; }
    public String path() { return key + "_wayplate"; } public Identifier id() { return Identifier.fromNamespaceAndPath("braritec_rpg", path()); }
    /**
     * Matches the full path, so "cyan_wayplate" is a plate and "cyan" is not.
     */
    public static boolean isPlate(String path) { for (WayplateColor color : values()) { if (color.path().equals(path)) { return true; } } return false; }
}
