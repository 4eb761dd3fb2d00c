// Stand-in for Minecraft's WeighedSoundEvents: the weighted sounds of one event and its subtitle.
package net.minecraft.client.sounds;

import java.util.List;
import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.network.chat.Component;
import net.minecraft.util.RandomSource;

public class WeighedSoundEvents {
    private final List<Sound> sounds;
    private final Component subtitle;

    public WeighedSoundEvents(List<Sound> sounds, Component subtitle) {
        this.sounds = sounds;
        this.subtitle = subtitle;
    }

    public int getWeight() {
        int weight = 0;
        for (Sound sound : sounds) {
            weight += sound.getWeight();
        }
        return weight;
    }

    public Component getSubtitle() {
        return subtitle;
    }

    public Sound getSound(RandomSource random) {
        int total = getWeight();
        // A zero total gives null here; Minecraft returns SoundManager's empty sound.
        if (total <= 0) {
            return null;
        }
        int pick = random.nextInt(total);
        for (Sound sound : sounds) {
            pick -= sound.getWeight();
            if (pick < 0) {
                return sound;
            }
        }
        return sounds.get(sounds.size() - 1);
    }
}
