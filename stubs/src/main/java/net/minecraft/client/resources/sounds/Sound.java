// Stand-in for Minecraft's Sound: one sound file of an event with its weight.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;

public class Sound {
    private final Identifier location;
    private final int weight;

    public Sound(Identifier location, int weight) {
        this.location = location;
        this.weight = weight;
    }

    public Identifier getLocation() {
        return location;
    }

    public int getWeight() {
        return weight;
    }

    public Identifier getPath() {
        return location.withPrefix("sounds/").withSuffix(".ogg");
    }
}
