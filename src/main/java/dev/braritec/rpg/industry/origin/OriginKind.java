/*
 * Lists the three origin kinds, each with an id used for translation keys and lookup and a reward
 * name. Declaration order matters, because action ids 0–2 select values() by index and data slot 1
 * stores the ordinal.
 */
package dev.braritec.rpg.industry.origin;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.network.chat.Component;

public enum OriginKind {
    CULTIVATION("cultivation", "origin_emblem_cultivation"),
    CRAFT("craft", "origin_emblem_craft"),
    PATH("path", "origin_emblem_path");

    public final String id;
    public final String reward;

    OriginKind(String id, String reward) {
        this.id = id;
        this.reward = reward;
    }

    public Component title() {
        return OriginService.text("kind." + id);
    }

    public static Optional<OriginKind> find(String id) {
        return Arrays.stream(values()).filter(k -> k.id.equals(id)).findFirst();
    }
}
