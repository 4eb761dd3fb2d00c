// Stand-in for Minecraft's net.minecraft.locale.Language: the table of translation keys to texts.
package net.minecraft.locale;

import java.util.HashMap;
import java.util.Map;

public class Language {
    /**
     * Starts as an empty table, so every key falls back to itself; Minecraft instead loads its
     * bundled English table here.
     */
    private static volatile Language instance = new Language(new HashMap<>());
    private final Map<String, String> texts;

    protected Language(Map<String, String> texts) {
        this.texts = texts;
    }

    public static Language getInstance() {
        return instance;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public static Language of(Map<String, String> texts) {
        return new Language(new HashMap<>(texts));
    }

    public boolean has(String key) {
        return texts.containsKey(key);
    }

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return texts.getOrDefault(key, fallback);
    }
}
