// Stand-in for Minecraft's SoundManager: records the sounds played.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.Identifier;

public class SoundManager {
    private final List<Object> played = new ArrayList<>();
    private final Map<Identifier, WeighedSoundEvents> events = new HashMap<>();

    public void register(Identifier id, WeighedSoundEvents event) {
        events.put(id, event);
    }

    public WeighedSoundEvents getSoundEvent(Identifier id) {
        return events.get(id);
    }

    /**
     * Only records it; Minecraft's SoundManager passes it to its sound engine.
     */
    public void play(Object sound) {
        played.add(sound);
    }

    public List<Object> played() {
        return played;
    }
}
