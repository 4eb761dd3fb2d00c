// Stand-in for Minecraft's EnchantmentNames.
package net.minecraft.client.gui.screens.inventory;

import java.util.List;
import java.util.Random;
import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;

public class EnchantmentNames {
    private final List<String> words;
    private final Random random = new Random();

    public EnchantmentNames(List<String> words) {
        this.words = words;
    }

    public FormattedText getRandomName(Font font, int maxWidth) {
        StringBuilder name = new StringBuilder();
        int count = words.isEmpty() ? 0 : random.nextInt(2) + 3;
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                name.append(' ');
            }
            name.append(words.get(random.nextInt(words.size())));
        }
        // Minecraft styles the name in the enchanting font; this stub returns it unstyled.
        return Component.literal(font.plainSubstrByWidth(name.toString(), maxWidth));
    }
}
