// Stand-in for Minecraft's net.minecraft.world.scores.PlayerScoreEntry: a score holder's name with its value.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

public record PlayerScoreEntry(String owner, int value, Component display, Object numberFormatOverride) {
    public boolean isHidden() {
        return owner.startsWith("#");
    }
}
