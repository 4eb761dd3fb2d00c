// Stand-in for Minecraft's client Options: keeps the key mappings and settings.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Options {
    public final KeyMapping keyFullscreen = new KeyMapping("key.fullscreen", 300, KeyMapping.Category.MISC);
    public final KeyMapping keyScreenshot = new KeyMapping("key.screenshot", 291, KeyMapping.Category.MISC);
    public final KeyMapping keyFriends = new KeyMapping("key.socialInteractions", 80, KeyMapping.Category.MULTIPLAYER);
    public final KeyMapping keyInventory = new KeyMapping("key.inventory", 69, KeyMapping.Category.INVENTORY);
    public final KeyMapping keyAdvancements = new KeyMapping("key.advancements", 76, KeyMapping.Category.MISC);
    public final KeyMapping keyPlayerList = new KeyMapping("key.playerlist", 258, KeyMapping.Category.MULTIPLAYER);
    public final KeyMapping keyShift = new KeyMapping("key.sneak", 340, KeyMapping.Category.MOVEMENT);
    /**
     * Only these seven mappings, far fewer than Minecraft's own Options.
     */
    public KeyMapping[] keyMappings = {keyFullscreen, keyScreenshot, keyFriends, keyInventory, keyAdvancements, keyPlayerList, keyShift};
    public List<String> resourcePacks = new ArrayList<>();
    private final OptionInstance<Integer> guiScale = new OptionInstance<>("options.guiScale", 0);
    private final OptionInstance<Double> chunkSectionFadeInTime = new OptionInstance<>("options.chunkFade", 0.75);

    public OptionInstance<Integer> guiScale() {
        return guiScale;
    }

    public OptionInstance<Double> chunkSectionFadeInTime() {
        return chunkSectionFadeInTime;
    }

    public void addKeyMapping(KeyMapping mapping) {
        keyMappings = Arrays.copyOf(keyMappings, keyMappings.length + 1);
        keyMappings[keyMappings.length - 1] = mapping;
    }
}
